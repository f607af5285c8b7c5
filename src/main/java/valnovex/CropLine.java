package valnovex;

import java.awt.Point;
import java.awt.geom.Line2D;

/**
 * A crop line of the display line pane. A "y" line is moved up and down only, an "x" line left
 * and right only, while it is marked adjustable.
 */
public class CropLine extends Line2D.Float {
	private static final long serialVersionUID = 1L;
	/**
	 * Any direction other than "x" moves the line vertically.
	 */
	private String direction = "y";
	private boolean adjustable = false;

	public CropLine(float x1, float y1, float x2, float y2) {
		super(x1, y1, x2, y2);
	}

	public void setAdjustableDirection(String direction) {
		this.direction = direction;
	}

	public void setAdjustable(boolean adjustable) {
		this.adjustable = adjustable;
	}

	public boolean getAdjustable() {
		return adjustable;
	}

	/** Moves the line to the given position along its direction. */
	public void updateLocation(int position) {
		if (direction.equals("x")) {
			x1 = x2 = position;
		} else {
			y1 = y2 = position;
		}
	}

	public void updateLocation(Point p) {
		// Only the coordinate along the line's direction is used, so the other one is ignored.
		updateLocation(direction.equals("x") ? p.x : p.y);
	}
}

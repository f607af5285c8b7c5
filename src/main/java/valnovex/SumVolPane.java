package valnovex;

import wellaLia.CfgPane;
import wellaLia.CustomPane;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

// The panel to hold the SVP image
public class SumVolPane extends JPanel {
	int frameInd = 0;
	int numBScans;

	double scaleratioY = 1.0;
	boolean showcross = true;

	CfgPane selector = null;
	CustomPane hselector = null;
	Point crosshair;
	private static final int LABEL_MARGIN = 40;

	BufferedImage SVPim;
	Rectangle selection;

	/** Simple constructor to call superclass constructor. */
	public SumVolPane(OCTVolume octVol) {
		super();
		SVPim = null;
		crosshair = new Point(0, 0);
	}

	/** Constructor to display an SVP image. */
	public SumVolPane(BufferedImage startSVP, double heightRatio) {
		super();
		SVPim = startSVP;
		scaleratioY = heightRatio;
		initSVP();
	}

	/** Resets the image and settings of the SVP. */
	private void initSVP() {
		crosshair = new Point(0, 0);
		// Height follows the image width, not its height: a 300 pixel wide image at ratio 0.5 gets
		// a 300 x 150 panel.
		setPreferredSize(new Dimension(SVPim.getWidth(), (int) Math.ceil(SVPim.getWidth() * scaleratioY)));
	}

	/** Updates the position of the crosshair in the Sumvolpane. */
	public void setCrosshair(Point crosshair) {
		int oldx = this.crosshair.x;
		int oldy = this.crosshair.y;

		int newx = crosshair.x;
		int newy = crosshair.y;

		// Copies the coordinates, so later changes to the caller's Point do not move the
		// crosshair.
		this.crosshair.setLocation(crosshair);

		// The strips reach LABEL_MARGIN past the lines on each side, so the index labels drawn
		// beside them are repainted too.
		if (newx - oldx > 0) {
			this.repaint(oldx - LABEL_MARGIN, 0, newx - oldx + 2 + 2 * LABEL_MARGIN, getHeight());
		} else {
			this.repaint(newx - LABEL_MARGIN, 0, oldx - newx + 2 + 2 * LABEL_MARGIN, getHeight());
		}

		if (newy - oldy > 0) {
			this.repaint(0, oldy - LABEL_MARGIN, this.getWidth(), newy - oldy + 2 + 2 * LABEL_MARGIN);
		} else {
			this.repaint(0, newy - LABEL_MARGIN, this.getWidth(), oldy - newy + 2 + 2 * LABEL_MARGIN);
		}
	}

	/** Returns the <code>Point</code> of the crosshair. */
	public Point getCrosshair() {
		return crosshair;
	}

	/** Updates the y-axis position of the crosshair */
	public void setCrosshairHeight(int height) {
		crosshair.y = height;
		repaint();
	}

	public void setNumBScans(int num) {
		this.numBScans = num;
	}

	/** Redraws the panel with the given image at the given aspect ratio. */
	public void updatePane(BufferedImage startSVP, double heightRatio) {
		showcross = true;
		SVPim = startSVP;
		scaleratioY = heightRatio;
		initSVP();
		repaint();
	}

	/** Replaces the svp image being displayed with a new image. */
	public void setSVP(BufferedImage newIm) {
		SVPim = newIm;
		// Rounds where initSVP takes the ceiling, so the same width and ratio can give heights
		// that differ by one pixel.
		setPreferredSize(new Dimension(SVPim.getWidth(), (int) Math.round(SVPim.getWidth() * scaleratioY)));
		
		this.revalidate();	
		this.repaint();
	}

	/** Turns on/off the display of the crosshair. */
	public void setShowCross(boolean show) {
		showcross = show;
	}

	/** Puts the given <code>CfgPane</code> in range selection mode. */
	public void selectBorders(CfgPane settingsPane, int numScans) {
		selector = settingsPane;
		numBScans = numScans;
	}

	/** Puts the given <code>CfgPane</code> in range selection mode. */
	public void selectBorders(CfgPane settingsPane, CustomPane customSettingsPane, int numScans) {
		selector = settingsPane;
		hselector = customSettingsPane;
		numBScans = numScans;
	}

	/** Exits range selection mode. */
	public void endSelectBorders() {
		selector = null;
		hselector = null;
	}

	/** Sets the current high-lighted selection rectangle. */
	public void setSelection(Rectangle r) {
		selection = r;
	}

	/** Returns if an SVP image is being displayed currently. */
	public boolean hasSVP() {
		if (SVPim == null) {
			return false;
		} else {
			return true;
		}
	}

	/** Returns the BufferedImage of the SVP showing in the pane. */
	public BufferedImage getSVP() {
		return SVPim;
	}

	/** Returns the y-axis scale ratio used for this Sumvolpane. */
	public double getRelativeScaleY() {
		return scaleratioY;
	}

	/** Returns the y-axis position of the given b-scan index. */
	public int getYpos(int frameInd) {
		return (int) (frameInd * (getPreferredSize().getHeight() / numBScans) - .01);
	}

	/** Returns the b-scan index of the given y-axis position. */
	public int getYind(int yPos, int numScans) {
		return (int) (yPos / (getPreferredSize().getHeight() / numScans));
	}

	/** Overrides JComponent's paintComponent method. */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (SVPim != null) {
			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Stretches the full image to the preferred size, and the overlays below draw in those
			// same scaled coordinates.
			g.drawImage(SVPim, 0, 0, getPreferredSize().width, getPreferredSize().height, 0, 0, SVPim.getWidth(), SVPim.getHeight(), Color.WHITE, null);

			g2.setStroke(new BasicStroke(2));

			// draw the limits on the SVP of the current CfgPane
			if (selector != null) {
				int index = getYpos(selector.getTopIndex());
				g.setColor(new Color(200, 0, 0, 50));
				g.fillRect(0, 0, getPreferredSize().width, index);
				g.setColor(Color.red);
				g.drawLine(0, index, getPreferredSize().width, index);

				// Adding one puts the line below the bottom scan, so the bottom scan itself stays
				// unshaded.
				index = getYpos(selector.getBottomIndex() + 1);
				g.setColor(new Color(200, 0, 0, 50));
				g.fillRect(0, index, getPreferredSize().width, getPreferredSize().height - index);
				g.setColor(Color.red);
				g.drawLine(0, index, getPreferredSize().width, index);
			}
			
			// draw the limits on the SVP of the current CustomPane
			if (hselector != null) {
				// A value of -1 means no segment is being changed, so no horizontal bounds are
				// drawn.
				if (hselector.getModifySegment() != -1) {
					int x = hselector.getLeftBound();
					g.setColor(new Color(200, 0, 0, 50));
					g.fillRect(0, 0, x, getPreferredSize().height);
					g.setColor(Color.red);
					g.drawLine(x, 0, x, getPreferredSize().height);

					x = hselector.getRightBound();
					g.setColor(new Color(200, 0, 0, 50));
					g.fillRect(x, 0, getPreferredSize().width, getPreferredSize().height);
					g.setColor(Color.red);
					g.drawLine(x, 0, x, getPreferredSize().height);
				}
			}

			// Draw the position of the cross hair
			if (showcross) {

				g.setFont(new Font(g.getFont().getFontName(), Font.BOLD, g.getFont().getSize()));
				// Draw X, Y location labels
				g.setColor(OCT_Viewer.blueCross);
				int Yposition = getPreferredSize().height - 10;
				int Xposition = getPreferredSize().width - 25;
				int moveY = 15;
				int moveX = 5;
				// Labels move to the opposite side of the crosshair once it passes the middle, so
				// they stay inside the panel.
				if (crosshair.x >= getPreferredSize().width / 2) {
					Xposition = 5;
					moveX = -30;
				}
				if (crosshair.y >= getPreferredSize().height / 2) {
					Yposition = 15;
					moveY = -10;
				}

				g.drawLine(0, crosshair.y, getPreferredSize().width, crosshair.y);
				g.setColor(OCT_Viewer.orangeCross);
				g.drawLine(crosshair.x, 0, crosshair.x, getPreferredSize().height);

				g.setColor(OCT_Viewer.blueCross);
				// Uses the vector outline routine while an SVG export is running, and the raster
				// one otherwise.
				if (SVGGenerator.isActive) {
					OCTStkUtils.drawStringWithOutlineVector(g, "" + getYind(crosshair.y, numBScans), Xposition, crosshair.y + moveY);
					g.setColor(OCT_Viewer.orangeCross);
					OCTStkUtils.drawStringWithOutlineVector(g, crosshair.x + "", crosshair.x + moveX, Yposition);
				} else {
					OCTStkUtils.drawStringWithOutline(g, "" + getYind(crosshair.y, numBScans), Xposition, crosshair.y + moveY);
					g.setColor(OCT_Viewer.orangeCross);
					OCTStkUtils.drawStringWithOutline(g, crosshair.x + "", crosshair.x + moveX, Yposition);
				}

			}

			// draw the current selection area
			if (selection != null) {
				// draw the selection box, live as user drags
				g2.setColor(new Color(0, 0, 255, 100));
				g2.fill(selection);

			}
		}
	}
}

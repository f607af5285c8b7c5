package valnovex;

import java.awt.Point;
import java.util.TreeMap;

/**
 * Smooths a contour across neighbouring slices inside a region drawn on the SVP. Each control
 * point in the region is set to the mean height of its own and the two neighbouring slices at its
 * column; Smooth Up only lets points rise and Smooth Down only lets them sink. The result is a new
 * contour, so the old one can be put back by Undo.
 */
public class ContourSmoother {
	private final svpContour contour;
	private final int height, slices, width;

	public ContourSmoother(svpContour contour, int height) {
		this.contour = contour;
		this.height = height;
		int[][] curves = contour.getContourHeights();
		slices = curves.length;
		width = curves[0].length;
	}

	public svpContour smoothContour(int x1, int slice1, int x2, int slice2) {
		return smooth(x1, slice1, x2, slice2, 0);
	}

	public svpContour smoothContour(int x1, int slice1, int x2, int slice2, boolean up) {
		return smooth(x1, slice1, x2, slice2, up ? -1 : 1);
	}

	private svpContour smooth(int x1, int slice1, int x2, int slice2, int direction) {
		int[][] curves = contour.getContourHeights();
		// The right edge clamps to width, not width - 1, so a point at x == width still counts as
		// inside; its column is clamped below.
		int left = Math.max(Math.min(x1, x2), 0), right = Math.min(Math.max(x1, x2), width);
		int top = Math.max(Math.min(slice1, slice2), 0), bottom = Math.min(Math.max(slice1, slice2), slices - 1);
		svpContour result = new svpContour(slices, width, height, false, contour.isPermanent());
		result.setName(contour.getName());
		result.setColor(contour.getColor());
		result.setVisible(contour.isVisible());
		for (int s = 0; s < slices; s++) {
			svpCurve old = contour.getCurve(s);
			TreeMap<Integer, Point> points = new TreeMap<>();
			for (Point p : old.getPointCollection()) {
				Point q = new Point(p);
				if (s >= top && s <= bottom && p.x >= left && p.x <= right) {
					int col = Math.min(p.x, width - 1);
					// At the first and last slice the mean covers only two slices: for slice 0 of
					// 6 it averages slices 0 and 1.
					int from = Math.max(s - 1, 0), to = Math.min(s + 1, slices - 1);
					double sum = 0;
					for (int n = from; n <= to; n++)
						sum += curves[n][col];
					// Example: heights 60, 61 and 63 give 184 / 3 = 61.33, which rounds to 61.
					int mean = (int) Math.round(sum / (to - from + 1));
					// Smaller y is higher in the image, so Smooth Up (-1) keeps the lesser y and
					// Smooth Down (+1) the greater.
					q.y = direction < 0 ? Math.min(p.y, mean) : direction > 0 ? Math.max(p.y, mean) : mean;
				}
				// Points are keyed by x, so the new curve keeps them in column order.
				points.put(q.x, q);
			}
			result.setCurve(new svpCurve(width, height, points, old.getThickness()), s, false);
		}
		return result;
	}
}

/*
 * Keeps four point segments found in an image of known width and height, each paired with a curve
 * fitted from it. addSegment replaces one segment's points and rebuilds its curve through
 * getCurve, which hands the points to getCurveFromPoints; the static forms fit a curve to any
 * point list by averaging runs of points and adding end anchors.
 */
package wellaLia;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import valnovex.svpCurve;

public class SegmentGroup {

	private int width, height;
	/**
	 * Indexed by segment type 0 to 3; the list and the curve at the same index belong together.
	 */
	private ArrayList<ArrayList<Point>> segments;
	private ArrayList<svpCurve> curves; // (the segment for each layer)

	public SegmentGroup(int imageWidth, int imageHeight) {
		width = imageWidth;
		height = imageHeight;
		segments = new ArrayList<ArrayList<Point>>();
		curves = new ArrayList<svpCurve>();

		for(int i = 0; i < 4; i++) {
			segments.add(i, new ArrayList<Point>());
			curves.add(new svpCurve(1, 10));
		}
	}

	/**
	 * segmentType must be 0 to 3. Points at x = 0 or x >= width are dropped and the rest shift one
	 * pixel left, so x = 5 becomes 4; the curve then uses groups of 20.
	 */
	public void addSegment(List<Point> points, int segmentType) {
		List<Point> segment = segments.get(segmentType);
		segment.clear();

		for(Point v : points){
			if(v.x > 0 && v.x < width) {
				segment.add(new Point(v.x-1, v.y));
			}
		}

		curves.set(segmentType, getCurve(segmentType, 20));
	}

	/**
	 * Returns the stored list itself, so changes by the caller show up in later curves.
	 */
	public List<Point> getSegmentPoints(int segmentType) {
		return segments.get(segmentType);
	}

	public svpCurve getSegmentCurve(int segmentType) {
		return curves.get(segmentType);
	}

	public void setSegmentCurve(svpCurve curve, int segmentType) {
		curves.set(segmentType, curve);
	}

	public svpCurve getCurve(int segmentType, int pointSeparation) {
		ArrayList<Point> segment = segments.get(segmentType);
		return getCurveFromPoints(segment, pointSeparation, width, height);
	}

	public static svpCurve getCurveFromPoints(List<Point> segment, int pointSeparation, int width, int height) {
		return getCurveFromPoints(segment, pointSeparation, width, height, true, true);
	}

	/**
	 * Averages each run of pointSeparation points into one curve point. With 45 points and
	 * separation 20, point 21 closes the first group, point 41 closes the second, and the last 5
	 * points form a leftover group. The list must not be empty, or the final division runs with c
	 * = 0.
	 */
	public static svpCurve getCurveFromPoints(List<Point> segment, int pointSeparation, int width, int height,
			boolean startPoint, boolean endPoint) {
		svpCurve curve = new svpCurve(width, height);
		int c = 0;
		int xSum = 0;
		int ySum = 0;
		for(Point p : segment) {
			if(c < pointSeparation) {
				xSum += p.getX();
				ySum += p.getY();
				c++;
			} else {
				int xAvg = xSum / pointSeparation;
				int yAvg = ySum / pointSeparation;
				curve.addPoint(new Point(xAvg, yAvg), false);
				// The point that closes a group starts the next one.
				c = 1;
				xSum = p.x;
				ySum = p.y;
			}
		}
		//Add the last segment
		if(c > pointSeparation / 2 || curve.getPointCollection().size() < 1) {
			int xAvg = xSum / c;
			int yAvg = ySum / c;
			curve.addPoint(new Point(xAvg, yAvg), false);
		}

		// Anchors at x = 0 and x = width take the y of the first and last input points.
		if(startPoint) {
			curve.addPoint(new Point(0, segment.get(0).y), false);
		}
		if(endPoint) {
			curve.addPoint(new Point(width, segment.get(segment.size()-1).y), false);
		}

		// The curve is evaluated only when both anchors are present; CustomSegmentWorker evaluates
		// its merged curve itself.
		if(startPoint && endPoint) {
			curve.evalSVPCurve();
		}
		curve.setThickness(10);
		return curve;
	}

	@Override
	public String toString() {
		return "Segments:\n" + segments.get(0).size() + "\n" + segments.get(1).size() + "\n" +
				segments.get(2).size() + "\n" + segments.get(3).size();
	}
}

/*
 * Segments one contour across a range of OCT frames on a background thread, driven by the options
 * in a CustomPane. Each frame is flattened and filtered, then either a full new curve is found or
 * only the span between the left and right bounds of an existing contour is searched again and
 * merged in. Results go into the shared contour list, and progress is reported through
 * "threadstart", "framedone" and "threaddone" property changes. The preview constructor covers
 * only the current frame and skips writing results back.
 */
package wellaLia.workerthreads;

import wellaLia.CFilters;
import wellaLia.CSegImage;
import wellaLia.CWeightedGraph;
import wellaLia.CustomPane;
import wellaLia.SegmentGroup;

import com.jhlabs.image.GaussianFilter;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingWorker;

import valnovex.OCTVolume;
import valnovex.svpContour;
import valnovex.svpCurve;

public class CustomSegmentWorker extends SwingWorker<Void, Void> {

	private OCTVolume octVol;
	private ArrayList<svpContour> contours;
	private int start, end, direction, deviation, separation, regDegree;
	private svpCurve previous;
	private String name;
	private CustomPane settings;
	private CWeightedGraph graphBuffer;
	private boolean isPreview = false;

	/**
	 * Preview form: start is the current frame and end the next one, so exactly one frame runs.
	 * When a contour is being modified, its curve for this frame becomes previous and deviation
	 * rises from 20 to 10000.
	 */
	public CustomSegmentWorker(OCTVolume octVolume, ArrayList<svpContour> contourList, CustomPane pane) {
		this(octVolume, contourList, octVolume.getCurrentInd(), octVolume.getCurrentInd()+1, pane);
		if(contours.size() != 0 && pane.getModifySegment() != -1) {
			previous = contours.get(pane.getModifySegment()).getCurve(octVolume.getCurrentInd());
			deviation = 10000;
		}
		isPreview = true;
	}

	/**
	 * As the base constructor, but previous starts as the given curve and is passed to the first
	 * frame's search in the full-width branch.
	 */
	public CustomSegmentWorker(OCTVolume octVolume, ArrayList<svpContour> contourList, int startIndex, int endIndex,
			CustomPane pane, svpCurve initializer) {
		this(octVolume, contourList, startIndex, endIndex, pane);
		previous = initializer;
	}

	public CustomSegmentWorker(OCTVolume octVolume, ArrayList<svpContour> contourList, int startIndex, int endIndex,
			CustomPane pane) {
		this.deviation = 20;
		this.separation = 20;
		this.regDegree = 4;
		this.name = "Custom Segment Thread";
		this.octVol = octVolume;
		this.contours = contourList;
		this.start = startIndex;
		this.end = endIndex;
		this.settings = pane;
		// direction is +1 or -1 so the range can run backwards; with start == end it is 0, and the
		// loop never runs because i != end fails at once.
		this.direction = (int)Math.signum(end-start);
		this.previous = null;
		System.out.println("Initializing custom segmentation thread from "+start+ " to "+end);
		this.graphBuffer = null;
	}

	public void setName(String threadName) {
		this.name = threadName;
	}
	public void setDeviation(int dev) {
		this.deviation = dev;
	}
	public void setSeparation(int sep) {
		this.separation = sep;
	}
	public void setRegDegree(int degree) {
		this.regDegree = degree;
	}

	protected Void doInBackground() throws Exception {
		firePropertyChange("threadstart", null, null);

		// Every setting is read once before the loop, so edits in the pane during a run do not
		// reach later frames.
		int modIndex = settings.getModifySegment();

		boolean newContour = false;

		// With no contour chosen for modification, results go to the last contour in the list, and
		// the full-width branch is forced.
		if(modIndex == -1) {
			modIndex = contours.size() -1;
			newContour = true;
		}

		//Extract settings
		boolean contrast = settings.thresholdIsChecked();
		int contrastMin = settings.getContrastMin();
		int contrastMax = settings.getContrastMax();
		boolean gauss = settings.gaussianIsChecked();
		int gRad = settings.getGRad();
		boolean rect = settings.RectIsChecked();
		int rectX = settings.getRectX();
		int rectY = settings.getRectY();
		int aboveIndex = settings.getAboveSegment();
		int belowIndex = settings.getBelowSegment();
		int pointsAbove = settings.getPointsAbove();
		int pointsBelow = settings.getPointsBelow();
		int gradient = settings.getGradient();
		double vertPenalty = settings.getVerticalPenalty();
		int left = settings.getLeftBound();
		int right = settings.getRightBound();
		
		// The loop also ends early when the thread is interrupted, as SwingWorker.cancel(true)
		// does.
		for(int i = start; i != end && (!Thread.currentThread().isInterrupted()); i += direction) {
			try {

				CSegImage segImage = new CSegImage(octVol.getFrame(i));
				segImage.setRegressionDegree(regDegree);

				// Filters run in a fixed order (contrast range, Gaussian blur, rectangular
				// average, then normalize), and the search sees the result of all of them.
				BufferedImage modImage = segImage.getFlatImage(false);
				
				if(contrast) {
					modImage = CFilters.adjustContrastRange(modImage, contrastMin, contrastMax);
				}
				if(gauss) {
					GaussianFilter g = new GaussianFilter();
					g.setRadius(gRad);
					modImage = g.filter(modImage, modImage);
				}
				if(rect) {
					modImage = CFilters.rectangularAverageFilter(modImage, rectX, rectY);
				}

				modImage = CFilters.normalize(modImage);
				
				svpCurve above = null;
				// An index of -1 means there is no bounding contour on that side.
				if(aboveIndex != -1) {
					above = contours.get(aboveIndex).getCurve(i);
				}
				svpCurve below = null;
				if(belowIndex != -1) {
					below = contours.get(belowIndex).getCurve(i);
				}

				// Partial re-segmentation applies only when an existing contour is edited and the
				// bounds do not span the whole width 0 to width-1.
				if(!newContour && !(left == 0 && right == octVol.getOCTWidth()-1)) {
					// A bound at an image edge is pushed 100 pixels past it; then every old point
					// beyond that edge is removed and getCurveFromPoints adds the matching end
					// anchor. The change to left and right lasts for the later frames.
					if(left == 0) {
						left = -100;
					}
					if(right == modImage.getWidth()-1) {
						right = modImage.getWidth()+100;
					}

					// The contour's own curve for frame i is the one edited, so previous from an
					// earlier frame is not used in this branch.
					previous = contours.get(modIndex).getCurve(i);
					List<Point> segment = segImage.getCustomSegment(graphBuffer, modImage, above, pointsAbove,
							below, pointsBelow, previous, left, right, -1, gradient, vertPenalty, isPreview);

					if(!isPreview && segment.size() > 1) {
						// Old points with left <= x <= right+1 are removed; with left 50 and right
						// 120, x from 50 to 121 go, then the new averaged points are added and the
						// curve evaluated again.
						Iterator<Point> it = previous.getPoints();
						while(it.hasNext()) {
							Point p = it.next();
							if(p.x >= left && p.x <= right + 1) {
								it.remove();
							}
						}
						
						// Anchors at x = 0 or x = width are added only when the matching bound was
						// pushed past the edge.
						svpCurve newPoints = SegmentGroup.getCurveFromPoints(segment, separation,
								modImage.getWidth(), modImage.getHeight(), left < 0,
								right > octVol.getOCTWidth());
						System.out.println(newPoints.getPointCollection());
						for(Point p : newPoints.getPointCollection()) {
							previous.addPoint(p, false);
						}
						previous.evalSVPCurve();
					}

				} else {
					List<Point> segment = segImage.getCustomSegment(graphBuffer, modImage, above, pointsAbove, below,
							pointsBelow, previous, deviation, gradient, vertPenalty, isPreview);

					if(!isPreview && segment.size() > 1) {
						// previous becomes a coarse curve, one point per 100, for the next frame's
						// search, while the contour stores a finer curve built with separation.
						previous = SegmentGroup.getCurveFromPoints(segment, 100, modImage.getWidth(),
								modImage.getHeight());
						contours.get(modIndex).setCurve(SegmentGroup.getCurveFromPoints(segment, separation,
								modImage.getWidth(), modImage.getHeight()), i, false);
					}
				}

				// The percentage counts frames finished before this one: with start 10 and end 30,
				// frame 15 gives |5*100/20| = 25, using integer division; abs keeps it positive
				// for backward runs.
				System.out.println(name + ": " + Math.abs((i-start)*100/(end-start)) + "%"
						+ " (Frame " + i + ")");
				setProgress(Math.abs((i-start)*100/(end-start)));

				firePropertyChange("framedone", -1, i);

			} catch(Exception e) {
				System.out.println("Segmenting failed for frame: " + i +" in thread: " + name);
				System.out.println("Reason: ");
				e.printStackTrace();
			}
			System.gc();
		}
		return null;
	}

	@Override
	protected void done() {
		System.out.println("Segmentation from " + start + " to " + end + " has finished.");
		firePropertyChange("threaddone", null, null);
		setProgress(100);
		printGCStats();
		System.gc();
	}
	
	/**
	 * Sums counts and times over every collector, leaving out negative values, which mean the
	 * figure is undefined.
	 */
	public void printGCStats() {
		long totalGarbageCollections = 0;
		long garbageCollectionTime = 0;

		for(GarbageCollectorMXBean gc :
			ManagementFactory.getGarbageCollectorMXBeans()) {

			long count = gc.getCollectionCount();

			if(count >= 0) {
				totalGarbageCollections += count;
			}

			long time = gc.getCollectionTime();

			if(time >= 0) {
				garbageCollectionTime += time;
			}
		}
		System.out.println("Total Garbage Collections: "+totalGarbageCollections);

		System.out.println("Total Garbage Collection Time (ms): "+garbageCollectionTime);
	}

}

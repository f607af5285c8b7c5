/*
 * Segments the base layers of each frame in a list of images on a background thread, chaining the
 * frames. A frame with no seed is segmented from scratch; each later frame is searched around the
 * SegmentGroup of the frame before it in the direction of travel. For every frame the first
 * TOTAL_BASE_SEGMENTS segments become curves stored in the contours at the same index. Progress is
 * reported through "threadstart", "framedone", "segmentfail" and "threaddone" property changes,
 * and done logs the elapsed time.
 */
package wellaLia.workerthreads;

import wellaLia.CSegImage;
import wellaLia.CWeightedGraph;
import wellaLia.SegmentGroup;

import java.awt.image.BufferedImage;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import valnovex.OCT_Viewer;
import valnovex.svpContour;
import valnovex.svpCurve;

public class SegmentWorker extends SwingWorker<Void, Void> {

    private ArrayList<BufferedImage> octVol;
    private ArrayList<svpContour> contours;
    private int start, end, direction, deviation, separation, regDegree;
    private SegmentGroup previous;
    private String name;
    private CWeightedGraph graphBuffer;
    private long starttime;

    /**
     * With a given SegmentGroup as seed, even the first frame uses the seeded search instead of
     * segmenting from scratch.
     */
    public SegmentWorker(ArrayList<BufferedImage> octVolume,
            ArrayList<svpContour> contourList, int startIndex, int endIndex,
            SegmentGroup initializer) {
        this(octVolume, contourList, startIndex, endIndex);
        previous = initializer;
    }

    public SegmentWorker(ArrayList<BufferedImage> octVolume,
            ArrayList<svpContour> contourList, int startIndex, int endIndex) {
        this.deviation = 20;
        this.separation = 20;
        this.regDegree = 4;
        this.name = "Segment Thread";
        this.octVol = octVolume;
        this.contours = contourList;
        this.start = startIndex;
        this.end = endIndex;
        // direction is +1 or -1; when start equals end it is 0 and no frame runs.
        this.direction = (int) Math.signum(end - start);
        this.previous = null;
        System.out.println("Initializing segmentation thread from " + start
                + " to " + end);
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

    @Override
    protected Void doInBackground() throws Exception {
        firePropertyChange("threadstart", null, null);
        // done reads this start time to print the duration.
        starttime = System.nanoTime();
        for (int i = start; i != end && (!Thread.currentThread().isInterrupted()); i += direction) {
            try {
                SegmentGroup segments;
                // Only the first frame without a seed uses getSegments(); every later frame passes
                // the previous group and deviation (20 unless changed) to the seeded search.
                if (previous == null) {

                    CSegImage segImage = new CSegImage(octVol.get(i));
                    segImage.setRegressionDegree(regDegree);
                    segImage.getFlatImage(false);
                    segments = segImage.getSegments();

                    previous = segments;
                } else {
                    CSegImage segImage = new CSegImage(octVol.get(i));
                    segImage.setRegressionDegree(regDegree);
                    segImage.getFlatImage(false);
                    segments = segImage.getSegments(graphBuffer, previous,
                            deviation);

                    previous = segments;

                }

                // Contour indices 0 to TOTAL_BASE_SEGMENTS-1 must match the segment types in the
                // group, and contours must hold at least that many entries; each curve uses groups
                // of separation points.
                for (int segment = 0; segment < OCT_Viewer.TOTAL_BASE_SEGMENTS; segment++) {
                    svpCurve newCurve = segments.getCurve(segment, separation);
                    contours.get(segment).setCurve(newCurve, i, false);
                }

                // Integer percentage of frames finished before this one: start 0, end 50, frame 10
                // gives 20.
                System.out.println(name + ": " + Math.abs((i - start) * 100 / (end - start))
                        + "%" + " (Frame " + i + ")");
                setProgress(Math.abs((i - start) * 100 / (end - start)));

                firePropertyChange("framedone", -1, i);

            } catch (Exception e) {
                System.out.println("Segmenting failed for frame: " + i + " in thread: " + name);
                System.out.println("Reason: ");
                e.printStackTrace();
                firePropertyChange("segmentfail", null, null);
            }
            System.gc();
        }
        return null;
    }

    @Override
    protected void done() {
        // SECONDS.convert truncates, so 2.9 seconds prints as 2.
        long timeElapsed = System.nanoTime() - starttime;
        System.out.println("Segmentation from "
                + start
                + " to "
                + end
                + " has finished in "
                + TimeUnit.SECONDS.convert(timeElapsed, TimeUnit.NANOSECONDS)
                + " seconds.");
        firePropertyChange("threaddone", null, null);
        setProgress(100);
    }

    /**
     * Prints garbage collection statistics to stdout.
     */
    public void printGCStats() {
        long totalGarbageCollections = 0;
        long garbageCollectionTime = 0;

        for (GarbageCollectorMXBean gc : ManagementFactory
                .getGarbageCollectorMXBeans()) {

            long count = gc.getCollectionCount();

            // Collectors report -1 when a count or time is undefined, so negative values are left
            // out of the totals.
            if (count >= 0) {
                totalGarbageCollections += count;
            }

            long time = gc.getCollectionTime();

            if (time >= 0) {
                garbageCollectionTime += time;
            }
        }
        System.out.println("Total Garbage Collections: "
                + totalGarbageCollections);

        System.out.println("Total Garbage Collection Time (ms): "
                + garbageCollectionTime);
    }

}

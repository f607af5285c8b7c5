package workerthreads;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import valnovex.OCTVolume;
import valnovex.svpContour;

/** Passes resize commands to multiple threads, one for each interval of the OCT volume */
public class DispLineWorker extends SwingWorker<OCTVolume,Integer> {
    /** A runnable worker class, which ensures each worker is assigned a fragment
     * of the total number of frames on which to rescale the contour curves.
     */
	class DispLineFractal extends SwingWorker<Void, Integer> {
		private final ArrayList<svpContour> contours;
		private final Dimension area;
	   	private final int start, end;
	   	
		DispLineFractal(ArrayList<svpContour> svpC, Dimension area, int start, int end) {
			this.contours = svpC;
			this.area = area;
			this.start = start;
			this.end = end;
		}
		
        /** Rescales the contour curves over this worker's scan interval
         * 
         */
        @Override
        public Void doInBackground() {
             // Converts frames done into a 0 to 100 progress value, e.g. an interval of 25 frames
             // gives 4 per frame. An empty interval (start == end) divides by zero to Infinity,
             // but the loop body never runs.
             double perframeinc = 100/(1.0*end-start);
            for(int i=start; i<end; i++) {
            	// Run DisplayCurve rescale function
            	for(svpContour contour : contours) {
            		// Reads the outer crop area, so it must be set before these workers are
            		// submitted.
            		contour.getCurve(i).rescaleCurve(cropArea, area);
            	}
            	
                // Progress is reported before the frame counts as done, so this worker tops out
                // just below 100.
                setProgress((int)Math.floor((i-start)*perframeinc));
            }
            
            System.gc();
            return null;
        }
    }
	
    int ind=0, numthreads=1;
    long framelength;
    int prog=0;
    float scanscomplete = 0.0f;
    OCTVolume octVol;
    ArrayList<svpContour> svpC;
    ExecutorService exSer;
    Dimension rescaleArea;
    Rectangle cropArea;
    ArrayList<SwingWorker<Void, Integer>> threads;
    
    /** Constructor for class
     * 
     * @param octVol Reference to an {@link OCTVolume} object, to operate OCT resize on
     * @param dispCrop The crop area of the displayed frames
     * @param svpC The contours whose curves are rescaled
     * @param rArea The desired output dimensions of each bscan
     */
    public DispLineWorker(OCTVolume octVol, Rectangle dispCrop, ArrayList<svpContour> svpC, Dimension rArea) {
        this.octVol = octVol;
        this.svpC = svpC;
        rescaleArea = rArea;
        cropArea = dispCrop;
        
        // Define number of free processors. This will be used to load balance the
        // dispatched workers
        numthreads = Runtime.getRuntime().availableProcessors();
        exSer = Executors.newFixedThreadPool(numthreads);
        threads = new ArrayList<SwingWorker<Void, Integer>>(numthreads);
    }
        
    /** Resizes the frames, then dispatches a curve rescaling worker for each
     * processing unit and waits for all of them to complete.
     * 
     */
    @Override
    protected OCTVolume doInBackground() throws Exception {
        setProgress(prog);
        /* Make the for each of the threads, and initialize calculation*/
        int scaleperthread = (int) Math.floor((octVol.numBScans)/numthreads);
        int [][] range = new int[2][numthreads];
        range[0][0] = 0;
        range[1][0] = scaleperthread;
        for(int i=1; i<numthreads; i++) {
            // Each interval starts where the previous one ends, so the half-open intervals [start,
            // end) cover every B-scan exactly once.
            range[0][i] += range[1][i-1];
            range[1][i] += range[0][i] + scaleperthread;
        }
        // The last interval is stretched to numBScans to take the remainder, e.g. 10 scans on 4
        // workers gives 0-2, 2-4, 4-6, 6-10.
        range[1][numthreads-1] = octVol.numBScans;
        
        // Dispatch workers to threads in thread pool
        CompletionService<Future> ecs = new ExecutorCompletionService<Future>(exSer);
        // Frames are resized on this thread before any curve worker starts, and that fills the
        // first half (0 to 50) of the progress bar.
        setOCTSize(cropArea,rescaleArea);
        for(int i=0; i<numthreads; i++) {
        	threads.add(new DispLineFractal(svpC,rescaleArea,range[0][i],range[1][i]));
            // The listener registers itself with the worker in its constructor, so the new object
            // need not be kept.
            new ProgressListener(threads.get(i));
            ecs.submit(threads.get(i),null);
        }
        
        // Submitted tasks still run after shutdown; awaitTermination blocks until they finish or
        // the 60 minute limit passes.
        exSer.shutdown(); // After completion, final dispatch happens before termination
        exSer.awaitTermination(60, TimeUnit.MINUTES);
        
        System.gc();
        return octVol;
    }
    
    /** Populates the array frames with the resized versions of the original
     * frames. 
     * 
     * @param displayCrop The source region of the original frames
     * @param displaySize The desired ouput dimensions of the rescaled images
     */
    private void setOCTSize(Rectangle displayCrop, Dimension displaySize) {
        BufferedImage scaledim = new BufferedImage(displaySize.width,
        		displaySize.height, BufferedImage.TYPE_BYTE_GRAY);
        ArrayList<BufferedImage> frames = octVol.getFrames();
        
        // Frame resizing is given 50 progress units, e.g. 100 frames add 0.5 each.
        double perframeinc = 50/(1.0*octVol.numBScans);
        Graphics2D g2 = scaledim.createGraphics();
        for(int frame=0; frame<octVol.numBScans; frame++) {
            // Do a bi-cubic resize
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(frames.get(frame),
                    0, 0, scaledim.getWidth(), scaledim.getHeight(),
                    displayCrop.x, displayCrop.y, displayCrop.width, displayCrop.height, Color.BLACK, null);
            // The context is disposed after every frame and a new one is made for the next image,
            // since each frame goes into its own image.
            g2.dispose();
            
            frames.remove(frame);
            // Each slot gets a new image, so no two frames share one buffer.
            frames.add(frame, scaledim);
            scaledim = new BufferedImage(displaySize.width,displaySize.height,
                    BufferedImage.TYPE_BYTE_GRAY);
            g2 = scaledim.createGraphics();
            scanscomplete += perframeinc;
            setProgress(Math.round(scanscomplete));
        }
        // Snaps to exactly 50 so the curve workers' half begins from a fixed base despite float
        // rounding.
        scanscomplete = 50;
        setProgress(Math.round(scanscomplete));
    }
    
    /** After initialization a new instance of this class is associated with
     * one of the spawned {@link DispLineFractal} objects. It updates the
     * parent thread ({@link DispLineWorker} instance) progress bar in a
     * synchronized fashion and logs any failure of the worker once it is done.
     * 
     */
    class ProgressListener implements PropertyChangeListener {
        private final SwingWorker<Void, Integer> thread;
        
        ProgressListener(SwingWorker<Void, Integer> thread) {
            this.thread = thread;
            this.thread.addPropertyChangeListener(this);
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            switch(evt.getPropertyName()) {
                case "progress":
                    updateProg((Integer)evt.getOldValue(),(Integer)evt.getNewValue());
                    break;
                case "state":
                    Object stateVal =  evt.getNewValue();
                    if (stateVal == SwingWorker.StateValue.DONE) {
                        try {
                            // get() throws any exception from doInBackground, which otherwise
                            // would be lost, so it can be logged.
                            this.thread.get();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(DispLineWorker.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    break;
            }

        }

        /** Synchronize progress between threads with this method.
         * 
         * @param oldval Previous progress of the observed {@link DispLineFractal}.
         * @param newval Newest progress of the observed {@link DispLineFractal}.
         */
        private synchronized void updateProg(Integer oldval, Integer newval) {
            // Each worker adds its share of the second 50 units. The division is integer, e.g.
            // progress 50 on 4 threads adds 50/4/2 = 6, so the total can fall short of 100.
            scanscomplete -= oldval/numthreads/2;
            scanscomplete += newval/numthreads/2;
            prog = (int) Math.floor(scanscomplete);
            setProgress(prog);
        }
    }
}

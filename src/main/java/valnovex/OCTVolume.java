package valnovex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

/**
 * An object that represents the volume of the imported OCT Data.
 *<p>
 * The OCTVolume stores non-compressed frames of data in an ArrayList as BufferedImages. 
 * This volume makes the assumption that the OCT volume to display is rectangular - not triangular.
 *</p>
 *<p>
 * Currently, OCTVolume relies on the standard {@link com.xuggle.mediatool.IMediaReader IMediaReader} in order to read in videos. This understandably limits many of the OCT 
 * data formats
 *</p>
 * 
 */
public class OCTVolume {

	private class ImageProcessThread extends SwingWorker<Void, Void> {
		ImageProcessor processor;
		OCT_Viewer v;
		int progress;
		
		public ImageProcessThread(ImageProcessor process, OCT_Viewer v) {
			this.processor = process;
			this.v = v;
			this.progress = 0;
		}
		
		private class ImageProcessRunnable implements Runnable {
			List<BufferedImage> list;
			BufferedImage unprocessed;
			int index;
			
			public ImageProcessRunnable(List<BufferedImage> syncList, BufferedImage image, int index) {
				this.list = syncList;
				this.unprocessed = image;
				this.index = index;
			}
			public void run() {
				BufferedImage processed = processor.process(unprocessed);
				
				// Each task writes only its own index, and the list's size never changes, so the
				// result keeps the original frame order. progress is counted under the same lock,
				// since several pool threads finish frames at once.
				int done;
				synchronized(list) {
					list.set(index, processed);
					done = ++progress;
				}
				
				v.progBar.setValue((done * 100) / octVol.size());
			}
			
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Copy first so processed frames replace copies, not octVol, while tasks are still
			// reading octVol.
			ArrayList<BufferedImage> init = new ArrayList<BufferedImage>(octVol);
			List<BufferedImage> newVol = Collections.synchronizedList(init);
			ExecutorService threads = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 0.5;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 1;
			v.progBar.setValue(0);
			v.viewFrame.add(v.progBar, c);
			v.viewFrame.pack();
			
			int index = 0;
			for (BufferedImage image : octVol)
				threads.execute(new ImageProcessRunnable(newVol, image, index++));
			
			threads.shutdown();
			// If the wait times out, frames not yet processed stay as their originals in newVol.
			threads.awaitTermination(24, TimeUnit.HOURS); // 24 hour time out
			
			// octVol is replaced in place, frame by frame, so callers holding the list from
			// getFrames see the new frames and the list is never empty meanwhile.
			Collections.copy(octVol, newVol);
			
			v.viewFrame.remove(v.progBar);
			
			return null;
		}
		
		@Override
		protected void done() {
			// done() runs on the event thread after the volume has been swapped.
			v.recalculateSVP();
			v.expPane.repaint();
		}
		
		
	}

	private ArrayList<BufferedImage> octVol;
	private int currentInd = 0;
	private Dimension2DDouble scanRatio;
	
	/**
	 * The number of b-scans within the OCTVolume object. Will be the size of the {@link #octVol} ArrayList
	 */
	public int numBScans;

	/**
	 * Creates an OCTVolume from the given list of B-Scans
	 * @param volStk should be the ArrayList containing the BufferedImages of the volume
	 */
	public OCTVolume(ArrayList<BufferedImage> volStk) {
		// Both dimensions are the first frame's width, so the default height ratio is 1.0.
		this(volStk, new Dimension2DDouble(volStk.get(0).getWidth(), volStk.get(0).getWidth()));
		
	}
	
	public OCTVolume(ArrayList<BufferedImage> volStk, Dimension2DDouble scanDimension) {
		
		// calculate the scan ratio
		this.scanRatio = new Dimension2DDouble(scanDimension.width/scanDimension.width, scanDimension.height/scanDimension.width);
		System.out.println(scanRatio);
		
		// store the B-Scans in reverse order
		this.octVol = new ArrayList<BufferedImage>(volStk.size());
		// Frame 0 becomes the last frame given.
		for (int i = volStk.size() - 1, j = 0; i >= 0; i--, j++)
			 octVol.add(j, volStk.get(i));
		
		// numBScans is set once here; nothing shown updates it if octVol later changes size.
		this.numBScans = octVol.size();
	}
	
	/**
	 * Returns the B-Scan at <i>frame</i>
	 * @param frame An integer encoding which frame to receive from the list of frames. 0 will always return the first frame, any number not less than {@link #numBScans} will return null
	 * @return returns the B-Scan at <i>frame</i>. If <i>frame</i> is not less than {@link #numBScans} or is less than 0, null is returned
	 */
	public BufferedImage getFrame(int frame) {
		if (frame >= numBScans)
			return null;
		
		if (frame < 0)
			return null;
		
		return octVol.get(frame);
	}
	
	/**
	 * Returns the B-Scan in the B-Scan pointer currently
	 * @return returns the B-Scan at {@link #currentInd} of {@link #octVol}
	 */
	public BufferedImage getCurrentFrame() {
		return octVol.get(currentInd);
	}
	
	/**
	 * Gets the current index pointing to a specific B-Scan
	 * @return An integer value that points to the current B-Scan of the {@link #octVol}
	 */
	public int getCurrentInd() {
		return currentInd;
	}
	
	/**
	 * Moves the current B-Scan pointer forward one (index + 1)
	 */
	public void next() {
		// Stops at the last frame instead of wrapping around.
		if (this.currentInd + 1 < octVol.size()) {
			this.currentInd++;
			this.setCurrentFrame(this.currentInd);
		}
	}
	
	/**
	 * Moves the current B-Scan pointer forward n times (index + n)
	 * @param n should be the number of times to increment the B-Scan pointer forward from the current {@link #currentInd} B-Scan
	 */
	public void next(int n) {
		// Calls past the end are ignored, so next(n) clamps at the last frame.
		for (int i = 0; i < n; i++) 
			this.next();
	}
	
	/**
	 * Moves the current B-Scan pointer backward one (index - 1)
	 */
	public void prev() {
		if (this.currentInd > 0) {
			this.currentInd--;
			this.setCurrentFrame(this.currentInd);
		}
	}
	
	/**
	 * Moves the current B-Scan pointer backward n times (index - n)
	 * @param n should be the number of times to increment the B-Scan pointer backward from the current {@link #currentInd} B-Scan
	 */
	public void prev(int n) {
		for (int i = 0; i < n; i++)
			this.prev();
	}
	
	/**
	 * Returns the list of stored B-Scans
	 * @return The list of stored B-Scans stored in the ArrayList {@link #octVol}
	 */
	public ArrayList<BufferedImage> getFrames() {
		return octVol;
	}
	
	/**
	 * Returns a DataBuffer[] representative of the octVol
	 * @return returns the DataBuffer[] of the octVol
	 */
	public DataBuffer[] getDataBuffers() {
		// getData returns a copy of the raster, so these buffers are not tied to the frames.
		// getRasters returns the live ones.
		DataBuffer[] db = new DataBuffer[numBScans];
		for (int i = 0; i < this.numBScans; i++)
			db[i] = octVol.get(i).getData().getDataBuffer();
		
		return db;
	}
	
	/**
	 * Returns a WritableRaster[] representative of the octVol
	 * @return returns the WritableRaster[] of the octVol
	 */
	public WritableRaster[] getRasters() {
		WritableRaster[] db = new WritableRaster[numBScans];
		for (int i = 0; i < this.numBScans; i++)
			db[i] = octVol.get(i).getRaster();
		
		return db;
	}
	
	/**
	 * Gets the native width of the OCTVolume frames. Given the assumption that the OCTVolume object <b>must</b> be rectangular, this returns the width of the optical coherence tomography
	 * @return the width of the first BufferedImage of the octVol
	 */
	public int getOCTWidth() {
		// Width and height come from frame 0 only, because every frame is assumed to share its
		// size.
		return octVol.get(0).getWidth();
	}
	
	/**
	 * Gets the native height of the OCTVolume frames. Given the assumption that the OCTVolume object <b>must</b> be rectangular, this returns the height of the optical coherence tomography
	 * @return the height of the first BufferedImage of the octVol
	 */
	public int getOCTHeight() {
		return octVol.get(0).getHeight();
	}
	
	/**
	 * The ratio of the OCTScan that represents the maximum depth.<br>
	 * E.g. a ratio of 0.25 would mean that the OCTVolume was scanned partway through the tissue - and that the depth of the tissue was at minimum 25% of the width of the scan.<br>
	 * The depth of the tissue in pixels can be accessed directly by multiplying this ratio by the scan width
	 * @return the scan height ratio
	 */
	public double getScanHeightRatio() {
		return this.scanRatio.height;
	}
	
	/**
	 * The depth of the optical field in pixels (assumes the typical squarish OCTVolume) 
	 * @return the typical depth value of the OCTVolume (using the imported OCT scan ratio), will generally be less than or equal to the OCT scan width
	 */
	public int getScanHeightInPix() {
		// E.g. width 1000 with ratio 0.25 gives 250 pixels.
		return (int) Math.round(this.getOCTWidth() * this.getScanHeightRatio());
	}
	
	/**
	 * Returns the OCTVolume window size
	 * @return the Dimension of the OCTVolume object
	 */
	public Dimension getDimension() {
		return new Dimension(this.getOCTWidth(), this.getOCTHeight());
	}
	
	/**
	 * Sets the current frame to the index of 'fm'
	 * @param fm should be the current frame to set the OCTVolume to
	 */
	public void setCurrentFrame(int fm) {
		// Out-of-range indexes are ignored, leaving the current frame unchanged.
		if (fm < octVol.size() && fm > -1)
			this.currentInd = fm;	
	}
	
	/**
	 * Applies a specific filter to all B-Scans contained in the OCTVolume
	 * @param p should be the specific image filter to apply to the OCTVolume
	 * @param v should be the parent GUI to be updated after this method completion
	 */
	public void applyFilter(ImageProcessor p, OCT_Viewer v) {
		new ImageProcessThread(p, v).execute();
	}
	
	/**
	 * An abstract class that represents an image filter. Extend this class to apply a specific filter to all B-Scans of the OCTVolume (this can be done in a threaded fashion)
	 */
	public abstract class ImageProcessor {
		
		Object arg;
		
		public ImageProcessor() {
			this.arg = null;
		}
		
		public ImageProcessor(Object parameter) {
			this.arg = parameter;
		}
		
		/**
		 * Does some sort of processing on the given image
		 * @param image should be the BufferedImage to processed
		 * @return should be the processed image
		 */
		public abstract BufferedImage process(BufferedImage image);
	}
}

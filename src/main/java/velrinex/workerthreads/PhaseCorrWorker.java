package velrinex.workerthreads;

import java.awt.Point;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import valnovex.OCTVolume;
import valnovex.svpContour;

import velrinex.PhaseCorr;

/**
 * Aligns each queued frame to the one before it and adds the vertical shifts, so each frame is
 * moved by the total shift from the first.
 */
public class PhaseCorrWorker extends SwingWorker<Void, Void> {

	int anchor;
	int direction;
	int numscans;
	WritableRaster[] frameBuffer;
	LinkedBlockingDeque<Integer> fQueue; // fqueue holds frame indeces that need
											// to be aligned
	PhaseCorr p;
	ArrayList<svpContour> contours;

	/**
	 * Queues the frames from the anchor to the end of the volume in the direction given.
	 */
	@Deprecated
	public PhaseCorrWorker(OCTVolume octVol, int anchorframe, int corrdir,
			ArrayList<svpContour> contours) {
		fQueue = new LinkedBlockingDeque<Integer>();
		for (int f = anchorframe; f >= 0 && f < octVol.numBScans; f += corrdir)
			fQueue.offer(f);

		direction = corrdir;
		anchor = anchorframe;
		this.contours = contours;
		frameBuffer = octVol.getRasters();
		numscans = octVol.numBScans;

		p = new PhaseCorr(octVol);
	}

	public PhaseCorrWorker(OCTVolume octVol, int anchorframe,
			LinkedBlockingDeque<Integer> frameQueue, int corrdir,
			ArrayList<svpContour> contours) {
		// Construct Phase Correlation Object from the OCT volume.
		direction = corrdir;
		fQueue = frameQueue;
		anchor = anchorframe;
		this.contours = contours;
		frameBuffer = octVol.getRasters();
		numscans = octVol.numBScans;

		p = new PhaseCorr(octVol);
	}

	@Override
	protected Void doInBackground() throws Exception {
		int i = 0; // iterator for alignment array
		int prog = 0; // iterator for progress bar
		int alignInd = 0; // working index of alignment frame
		// Running sum of the frame-to-frame vertical shifts.
		int yShift = 0; // holds difference between current alignment frame
						// and reference
		// The reference frame is the first index taken from the queue.

		// Array of points that hold image alignment shifts.
		Point[] fAlignments = new Point[fQueue.size()];

		// padded rasters, created from frame 0
		WritableRaster paddedRef = frameBuffer[0]
				.createCompatibleWritableRaster(p.getCorrDimension().width, p.getCorrDimension().height);
		// Both padded rasters are reused; each setRect overwrites the same centre area, so the
		// zero border stays.
		WritableRaster paddedAlign = frameBuffer[0]
				.createCompatibleWritableRaster(p.getCorrDimension().width,
						p.getCorrDimension().height);

		// Reference frame loading
		WritableRaster refIm = p.preprocess(frameBuffer[fQueue.take()]);
		paddedRef.setRect(frameBuffer[0].getWidth(),
				frameBuffer[0].getHeight(), refIm);
		float[] paddedRefFFT = p.getFFT(paddedRef);

		// Loading of all alignment frames
		while (!fQueue.isEmpty()) {
			alignInd = fQueue.take(); // current index of alignment frame
			WritableRaster alignIm = p.preprocess(frameBuffer[alignInd]);
			paddedAlign.setRect(frameBuffer[0].getWidth(),
					frameBuffer[0].getHeight(), alignIm);
			float[] paddedAlignFFT = p.getFFT(paddedAlign);
			// Clone keeps paddedAlignFFT unchanged, since it becomes the next reference.
			fAlignments[i] = p.correlate(paddedRefFFT, paddedAlignFFT.clone());

			// Increment shift metric and individual volume alignment array
			yShift += fAlignments[i++].y; // iterate pointer as well

			// update frame buffer with the shifted frame

			alignIm.setRect(p.align(new Point(0, yShift),
					frameBuffer[alignInd]));

			// update svp contours in viewport
			for (svpContour cont : contours) {
				cont.getCurve(alignInd).setOffset(yShift);
			}
			frameBuffer[alignInd].setRect(alignIm);
			// Preserve reference frame for next comparison
			paddedRefFFT = paddedAlignFFT;

			if (direction > 0) {
				// Progress divides by numscans - anchor or anchor; an anchor of 0 on the negative
				// path gives NaN.
				prog = Math.abs(Math.round(100.0f * (alignInd - anchor)
						/ (numscans - anchor)));
			} else {
				prog = Math.abs(Math.round(100.0f * (anchor - alignInd) / anchor));
			}

			setProgress(prog);
			// Each iteration allocates several full FFT buffers.
			System.gc();
		}

		return null;
	}

	@Override
	protected void done() {
		// get() hands on a failure of doInBackground, which is logged instead of a finish.
		try {
			get();
			System.out.println("Phase Correlation Thread going " + direction
					+ " Finished");
		} catch (InterruptedException | ExecutionException ex) {
			Logger.getLogger(PhaseCorrWorker.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}

package workerthreads;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import valnovex.OCTStkUtils;
import valnovex.OCTVolume;
import valnovex.svpContour;

/**
 * Builds a sum volume projection (SVP) image with one row per B-scan, summing each frame's columns
 * along one contour or between two.
 */
public class SVPCalcWorker extends SwingWorker<BufferedImage,BufferedImage>{
	
	OCTVolume octStk; // The octstk from which to generate the SVP
	svpContour contour; // The contour which defines which portion of the octstk to sum
	svpContour otherContour=null; // If the SVP is constructed between two contours then both must be supplied
	BufferedImage SVP; // A pointer to the current SVP 
	List<Integer> svpSlice; // The slice indicies to sum
	
	/** Constructor for class
	 * 
	 * @param stack the octstk from which to generate the SVP
	 * @param contour the contour which is to define the area of the stack to sum
	 * @param slice The slices to generate an SVP for
	 * @param prevIm The SVP image to update
	 */
	public SVPCalcWorker(OCTVolume stack, svpContour contour, List<Integer> slice, BufferedImage prevIm) {
		octStk = stack;
		this.contour = contour;
		svpSlice = slice;
		SVP = prevIm;
	}
	
	/** Constructor for class
	 * 
	 * @param stack the octstk from which to generate the SVP
	 * @param contour the contour which is to define the area of the stack to sum
	 */
	public SVPCalcWorker(OCTVolume stack, svpContour contour) {
		octStk = stack;
		this.contour = contour;
		svpSlice = new ArrayList<Integer>();
		for(int i=0; i<octStk.numBScans; i++) {
			svpSlice.add(i);
		}
		// Image width is the frame width and height is the B-scan count, so the row index equals
		// the slice index.
		SVP = new BufferedImage(octStk.getOCTWidth(),octStk.numBScans, BufferedImage.TYPE_BYTE_GRAY);
	}
	
	/** Constructor for class
	 * 
	 * @param stack the octstk from which to generate the SVP
	 * @param topContour the contour which defines the top border of summation
	 * @param bottomContour the contour which defines the bottom border of summation
	 */
	public SVPCalcWorker(OCTVolume stack, svpContour topContour, svpContour bottomContour) {
		octStk = stack;
		contour = topContour;
		otherContour = bottomContour;
		svpSlice = new ArrayList<Integer>();
		for(int i=0; i<octStk.numBScans; i++) {
			svpSlice.add(i);
		}
		SVP = new BufferedImage(octStk.getOCTWidth(),octStk.numBScans, BufferedImage.TYPE_BYTE_GRAY);
	}
	
	@Override
	protected BufferedImage doInBackground() throws Exception {
		for(int k=0; k<svpSlice.size(); k++) {
			int ind = svpSlice.get(k);
			// With one contour the band is given by the curve's thickness; with two, it runs from
			// the top curve to the bottom curve.
			if(otherContour==null) {
				OCTStkUtils.sumColumnsCurve(octStk.getFrame(ind),
						SVP.getRaster(), ind, contour.getCurve(ind).getCurveY(),
						contour.getCurve(ind).getThickness());
			} else {
				OCTStkUtils.sumColumnsCurve(octStk.getFrame(ind),
						SVP.getRaster(), ind, contour.getCurve(ind).getCurveY(),
						otherContour.getCurve(ind).getCurveY());
			}
			// Cancellation is checked only between slices, and the partly filled image is still
			// returned.
			if(isCancelled()) {
				return SVP;
			}
		}
		
		return SVP;
	}

}

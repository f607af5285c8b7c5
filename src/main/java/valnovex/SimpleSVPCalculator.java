package valnovex;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * A SwingWorker thread class that can simply create a SVP (sum volume projection) of the OCTVolume
 *
 */
public class SimpleSVPCalculator extends SwingWorker<BufferedImage, BufferedImage> {

	OCTVolume octStk;
	int[] range;
	
	protected SimpleSVPCalculator(OCTVolume stack, int[] range) {
		this.octStk = stack;
		// The [first, last) row range passed to sumColumnsSimple; null means every row.
		this.range = range;
	}
	
	@Override
	protected BufferedImage doInBackground() throws Exception {
		BufferedImage SVP = new BufferedImage(octStk.getOCTWidth(), octStk.numBScans, BufferedImage.TYPE_BYTE_GRAY);
		
		System.out.println("Range is " + java.util.Arrays.toString(range));
		
		for (int k = 0; k < octStk.numBScans; k++) {
			OCTStkUtils.sumColumnsSimple(octStk.getFrame(k), SVP.getRaster(), k, range);
			// Cancellation is checked after each B-scan, and the partly filled image is returned.
			if (isCancelled()) {
				System.out.println("Cancelled...");
				return SVP;
			}
		}
		
		return SVP;
	}

	@Override
	protected void done () { 
		
	}

}

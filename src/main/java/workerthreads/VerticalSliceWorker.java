package workerthreads;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

import valnovex.OCTVolume;
import valnovex.OCT_Viewer;

/** An output scan line over time, or slice of the stack perpendicular to the B-scan
 *
 */
public class VerticalSliceWorker extends SwingWorker<BufferedImage,BufferedImage>{
	private OCTVolume octVol;
	private int vertInd;
	BufferedImage result;
	
	/** Constructor for class
	 * 
	 * @param octVol the volume to slice
	 * @param verticalIndex the column of each B-scan to take
	 */
	public VerticalSliceWorker(OCTVolume octVol, int verticalIndex) {
		this.octVol = octVol;
		this.vertInd = verticalIndex;
		
		result = new BufferedImage(octVol.getOCTWidth(),octVol.getOCTHeight(),BufferedImage.TYPE_INT_ARGB);
	}
	
	
	@Override
	protected BufferedImage doInBackground() throws Exception {
		Graphics g = result.getGraphics();
		int height = octVol.getOCTHeight();
		int width = octVol.getOCTWidth(); 
		int numScans = octVol.numBScans;
		for(int i=0; i<octVol.numBScans; i++) {
			// Copies column vertInd of each B-scan into its own strip, scaled across the output
			// width; strips are width/numScans wide, e.g. 500 wide with 100 scans gives 5 pixels
			// each.
			g.drawImage(octVol.getFrame(i),
					i*width/numScans, 0, (i+1)*width/numScans, height,
					vertInd, 0, vertInd+1, height, null);
			
			if(isCancelled()) {
				return result;
        	}
		}
		
		// Draw a current selection indicator
		int line = (octVol.getCurrentInd()*width/numScans);
		g.setColor(OCT_Viewer.blueCross);
		g.drawLine(line,	0, line, height);
		
		return result;
	}
}

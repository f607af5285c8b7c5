package workerthreads;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.SwingWorker;

import valnovex.svpContour;
import valnovex.svpCurve;

/**
 * Parses a text file of curves into a contour, one curve per slice. A line starting with "Slice: "
 * and ending in a comma begins a new curve, the next line holds its thickness, and each other line
 * holds an "x,y" point.
 */
public class CoordLoadWorker extends SwingWorker<svpContour,Integer> {
	private File file;
	private int width=0, height=0, length=0;
	
	/** Constructor for class
	 * 
	 * @param fname the file to load
	 */
	public CoordLoadWorker(File fname, int w, int h, int l) {
		file = fname;
		width = w;
		height = h;
		length = l;
	}
	
	@Override
	protected svpContour doInBackground() throws Exception {
		int sliceInd=0, x=0, y=0, thick=0, cind=0;
		boolean thickflag=false;
		// Holds one token of at most 11 characters, since the marker "Slice: " must fit before its
		// comma; a longer token overruns the array.
		char cbuf[] = new char[11];
		Arrays.fill(cbuf, (char)0);
		svpContour contour = new svpContour(length, width, height, false, false);
	
		svpCurve tmpCurve = new svpCurve(width, height);
		try (FileReader fread = new FileReader(file)) {
			
			// FileReader.read returns -1 at end of file, which the cast turns into the char
			// 0xFFFF, and casting that back to short gives -1 again.
			cbuf[cind] = (char)fread.read();
			while((short)cbuf[cind]!=-1) {
				// On reading a ',' parse buffer and reset it
				if(cbuf[cind]==',') { 
					// Check that we are not loading a slice number
					if(!String.copyValueOf(cbuf, 0, "Slice: ".length()).equals("Slice: ")) {
						// Parse the x coordinate from the buffer
						String strVal = String.copyValueOf(cbuf,0,cind);
						x = Integer.parseInt(strVal);
					} else {
						// The first marker only arms the thickness flag; each later marker stores
						// the curve built so far under the next slice index.
						if(thick > 0) {
							Iterator<Point> iter;
							iter = tmpCurve.getPoints();
							while(iter.hasNext()) {
								Point p = iter.next();
								System.out.println("Loading curve " + sliceInd +
										"with points: " + p.x + "," + p.y);
							}
							tmpCurve.evalSVPCurve();
							contour.addCurve(tmpCurve, sliceInd++);
							tmpCurve = new svpCurve(width, height);
						}
						thickflag=true;
					}
					
					// The buffer is not cleared after a comma, so the "Slice: " test on the next
					// token can see stale characters past the current write position.
					cind=0;
					cbuf[cind] = (char)fread.read();
					continue;
				}
				// On reading a newline add read point
				if(cbuf[cind]=='\n') {
					// Parse the buffered value
					String strVal = String.copyValueOf(cbuf,0,cind);
					if(thickflag) { // Consume curve thickness
						thick=Integer.parseInt(strVal);
						tmpCurve.setThickness(thick);
						thickflag=false;
					} else {
						y = Integer.parseInt(strVal);
						tmpCurve.addPoint(new Point(x,y), false);
					}
					
					cind=0;
					// Clearing here keeps the "Slice: " prefix test on the next line from matching
					// leftover characters.
					Arrays.fill(cbuf, (char)0);
					cbuf[cind] = (char)fread.read();
					continue;
				}
				cind++;
				cbuf[cind] = (char)fread.read();
			}
			// The last curve has no marker after it, so it is added here when the end of file is
			// reached.
			contour.addCurve(tmpCurve, sliceInd);
		} catch(IOException ex) {
			System.out.println("IO Exception occured!");
			// The load fails as a whole rather than handing on a partial contour.
			throw ex;
		}
		return contour;
	}
}

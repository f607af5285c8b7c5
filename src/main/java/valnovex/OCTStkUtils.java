package valnovex;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.tc33.jheatchart.HeatChart;

/**
 * A helper class used for creating SVPs, heatmaps and generally anything related to the display of an OCTVolume
 *
 */
public class OCTStkUtils {

	/**
	 * A generic method for displaying a JOptionPane dialog without buttons and with text stating to wait. Does not update on current process, only a generic message.<br>
	 * This dialog stays up while specified code executes and once the code is done executing the method runs code specified at the end.<br>
	 * Basic Usage:
	 * <pre>
	 * {@code
	 *  OCTStkUtils.showWaitDialog(parent, "Sleeping 5 seconds", new Runnable(){
	 * 						public void run() {
	 * 							Thread.sleep(5000); // SLEEP FOR 5 SECONDS
	 * 						}
	 * 					}, new Runnable(){
	 * 						public void run() {
	 * 							System.out.println("Done!");
	 * 						}
	 * 					});
	 * }
	 * </pre>
	 * @param parent the parent component of this modal dialog
	 * @param message should be the message to display
	 * @param process should be the code to be executed
	 * @param finish should be the code that will be executed after the processing is done
	 */
	public static void showWaitDialog(JComponent parent, String message, Runnable process, Runnable finish) {
		// An empty options array leaves the pane with no buttons, so the user cannot dismiss it;
		// only done() closes it.
		JOptionPane messagePane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
		final JDialog dialog = messagePane.createDialog(parent, "Please wait...");
		// Blocks the window close button so the dialog cannot vanish while the process is still
		// running.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);		
		
		// The process runs off the event thread, so the modal dialog below can block the caller
		// while the UI keeps painting.
		SwingWorker<Void, Void> thread = new SwingWorker<Void,Void>(){

			@Override
			protected Void doInBackground() throws Exception {
				process.run();
				return null;
			}

			@Override
			protected void done() {
				// done() runs on the event thread after doInBackground returns or throws, so
				// finish runs and the dialog closes even if the process fails; get() hands on
				// that failure so it is logged.
				try {
					get();
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(OCTStkUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
				if (finish != null)
					finish.run();
				dialog.dispose();
			}

		};
		
		// Execution must start before setVisible, because a modal setVisible(true) does not return
		// until the dialog is disposed.
		thread.execute();
		
		dialog.setVisible(true);
	}
	
	/**
	 * A generic method for drawing a string with a black outline
	 * @param g the graphics context being drawn to
	 * @param s the string to draw
	 * @param x the x pixel of the left side of the string
	 * @param y the y pixel of the bottom of the string
	 */
	public static void drawStringWithOutline ( Graphics g, String s, int x, int y ) {
		// Eight black copies offset by one pixel in every direction form the outline, and the
		// original colour is drawn last on top.
		Color temp = g.getColor();
		g.setColor(Color.black);
		g.drawString(s, x-1, y-1);
		g.drawString(s, x, y-1);
		g.drawString(s, x+1, y-1);
		g.drawString(s, x-1, y);
		g.drawString(s, x+1, y);
		g.drawString(s, x-1, y+1);
		g.drawString(s, x, y+1);
		g.drawString(s, x+1, y+1);
		g.setColor(temp);
		g.drawString(s, x, y);
	}

	/**
	 * A generic method for drawing a string to a given graphics context with a black outline. Uses a vector approach to allow this method to
	 * work with PDF/SVG output. However, it is not recommended for use in displaying a larger number of strings (will likely slow the GUI down)
	 * @param g the graphics context being drawn to
	 * @param s the string to draw
	 * @param x the x pixel of the left side of the string
	 * @param y the y pixel of the bottom of the string
	 */
	public static void drawStringWithOutlineVector (Graphics g, String s, int x, int y) {
		Color temp = g.getColor();
		Graphics2D g2 = (Graphics2D) g;

		AffineTransform transform = new AffineTransform();

		// A null transform with no antialiasing or fractional metrics lays out glyphs in plain
		// untransformed units; g2's own transform is applied once, when the outline is drawn.
		TextLayout textTl = new TextLayout(s, g2.getFont(), new FontRenderContext(null, false, false));
		// The translation places the baseline at (x, y) in g2's user space.
		transform.translate(x, y);

		Shape shape = textTl.getOutline(transform);

		// Stroking the outline before filling lets the fill cover the inner half of the stroke, so
		// only an outer black edge remains.
		g2.setColor(Color.black);
		g2.draw(shape);

		g2.setColor(temp);
		g2.fill(shape);
	}

	/**
	 * A generic method for evaluating the average pixel difference between two curves (assumed to be the same length)
	 * @param curveA should be one of the curves to be evaluated
	 * @param curveB should be the other curve
	 * @return returns the average pixel difference between two curves
	 */
	public static double getThickness(int[] curveA, int[] curveB) {
		// Only the lengths are checked; empty arrays divide by zero and give NaN rather than
		// throwing.
		if (curveA.length != curveB.length)
			throw new IllegalArgumentException("Arrays must be the same length");

		// An int sum can overflow on very long or very distant curves.
		int sum = 0;

		int columns = curveA.length;

		for (int i = 0; i < columns; i++)
			sum += Math.abs(curveA[i] - curveB[i]);

		// Mean absolute difference, e.g. {2,5} vs {4,1} gives (2+4)/2 = 3.0.
		return sum*1.0 / (columns*1.0);
	}

	/**
	 * A generic method for evaluating the average pixel thickness difference between two svpContours with the same dimensions
	 * @param contourA should be one of the curves to be evaluated
	 * @param contourB should be the other curve
	 * @return returns the average pixel difference between two curves
	 */
	public static double getThickness(svpContour contourA, svpContour contourB) {
		double sum = 0.0;

		int[][] contA = contourA.getContourHeights();
		int[][] contB = contourB.getContourHeights();

		// Each scan is averaged first and then those averages are averaged, so scans of different
		// widths count equally. contB must have at least as many rows as contA.
		int scans = contA.length;

		for (int i = 0; i < contA.length; i++) 
			sum += OCTStkUtils.getThickness(contA[i], contB[i]);

		return sum / scans;
	}

	/**
	 * Builds a text summary of per-slice average thickness across all scans plus the single
	 * smallest and largest column difference. Zero scans makes the average NaN.
	 */
	public static String analyzeThickness(svpContour contourA, svpContour contourB) {
		// max starts at the most negative double, so two equal contours report 0.
		double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum = 0.0, thickness, subsum;
		int absMin = Integer.MAX_VALUE, absMax = Integer.MIN_VALUE;

		int[][] contA = contourA.getContourHeights();
		int[][] contB = contourB.getContourHeights();

		int columns, scans = contA.length;


		for (int i = 0; i < contA.length; i++) {
			subsum = 0;

			columns = contA[i].length;

			for (int j = 0; j < columns; j++) {
				thickness = Math.abs(contA[i][j] - contB[i][j]);

				subsum += thickness;

				if (thickness > absMax)
					absMax = (int) thickness;
				if (thickness < absMin)
					absMin = (int) thickness;
			}

			// Per-slice mean, e.g. column differences 1,3,5 give 3.0 for that slice.
			thickness = subsum*1.0 / (columns*1.0);

			sum += thickness;

			if (thickness > max)
				max = thickness;
			if (thickness < min)
				min = thickness;
		}

		return new StringBuilder(" Average Thickness: ").append(sum/scans).append("\n Minimum Slice Thickness: ").
				append(min).append("\n Maximum Slice Thickness: ").append(max).append("\n Absolute Minimum: ").append(absMin).
				append("\n Absolute Maximum: ").append(absMax).toString();
	}

	/**
	 * Returns a double[][] array representing the distance between two contours
	 * @param contourA should be one of the contours to be evaluated
	 * @param contourB should be the other contour
	 * @return returns the pixel difference between two contours displayed in a heat map style
	 */
	public static double[][] getThicknessMap(svpContour contourA, svpContour contourB) {
		int[][] contA = contourA.getContourHeights();
		int[][] contB = contourB.getContourHeights();

		// Every row gets the width of the first scan, so a longer later scan would overflow its
		// row. Empty contours throw here.
		double[][] map = new double[contA.length][contA[0].length];

		for (int i = 0; i < contA.length; i++)
			for (int j = 0; j < contA[i].length; j++)
				map[i][j] = Math.abs(contA[i][j] - contB[i][j]);

		return map;
	}

	/**
	 * Returns an int[][] array representing the distance between two contours
	 * @param contourA should be one of the contours to be evaluated
	 * @param contourB should be the other contour
	 * @return returns the pixel difference between two contours displayed in a heat map style
	 */
	public static int[][] getThicknessMapInt(svpContour contourA, svpContour contourB) {
		int[][] contA = contourA.getContourHeights();
		int[][] contB = contourB.getContourHeights();

		// Same shape rule as getThicknessMap: each row is sized from the first scan.
		int[][] map = new int[contA.length][contA[0].length];

		for (int i = 0; i < contA.length; i++) 
			for (int j = 0; j < contA[i].length; j++)
				map[i][j] = Math.abs(contA[i][j] - contB[i][j]);

		return map;
	}

	/**
	 * Returns a BufferedImage representing the distance between two contours in a heat map form
	 * @param d should the array representing the distance between two layers from this.getThicknessMap
	 * @return returns the pixel difference between two contours displayed in a heat map style
	 */
	public static BufferedImage getHeatMap(double[][] d,  int width, int height) {
		// Colours come from colors.properties in the working directory; on an I/O failure the
		// orange/blue defaults stay.
		Properties prop = new Properties();
		InputStream input = null;
		Color high = Color.orange;
		Color low = Color.blue;

		try {
			input = new FileInputStream("colors.properties");
			prop.load(input);
			System.out.println("Properties Loaded: \n" + prop.entrySet());

			// A missing key keeps its default colour.
			high = Color.decode(prop.getProperty("heatmap-high", "#ffc800"));
			low = Color.decode(prop.getProperty("heatmap-low", "#0000ff"));

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		HeatChart map = new HeatChart(d);
		// One pixel per cell keeps the chart the same size as the map before scaling to width by
		// height.
		map.setCellSize(new Dimension(1,1));
		map.setHighValueColour(high);
		map.setLowValueColour(low);

		map.setShowXAxisValues(false);
		map.setShowYAxisValues(false);

		// Zero axis thickness and margin leave only the cells, so scaling does not include a
		// border.
		map.setAxisThickness(0);
		map.setChartMargin(0);
		
		Image mapImage = map.getChartImage();
		
		// getScaledInstance may load lazily; drawImage with a null observer can draw an incomplete
		// image.
		mapImage = mapImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		
		BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D) toReturn.getGraphics();
		g2.drawImage(mapImage, 0, 0, null);

		return toReturn;
	}

	/**
	 * Wrapper method of the sumColumnsSimple() method. This sums each a-scan of every frame of given OCTStk slice and places the summed a-scan in a new slice of greyscale BufferedImage. Returns the produced BufferedImage
	 * @param stack should be the OCTStk to be SVP'd
	 * @param range should be an integer array containing the first row and last row to include in the SVP [firstRow, lastRow] with [0] being the first and [1] being the last
	 */
	public static BufferedImage makeSVP(OCTVolume stack, int[] range) {
		// One output row per B-scan, one column per A-scan: the SVP is width by numBScans.
		BufferedImage SVP = new BufferedImage(stack.getOCTWidth(), stack.numBScans, BufferedImage.TYPE_BYTE_GRAY);

		for (int k = 0; k < stack.numBScans; k++) {
			OCTStkUtils.sumColumnsSimple(stack.getFrame(k), SVP.getRaster(), k, range);
		}

		return SVP;
	}


	/**
	 * Method of the sumColumnsSimple() method. This sums each a-scan with respect to the given array of integers (the curve) for every frame of the given OCTVolume and places the result in the given WritableRaster (outIm)
	 * This method differs from make SVP by using a window from the curve to sum y pixels
	 * @param imBuf should be the raster representing the current scan being summed
	 * @param outIm should be the SVP raster
	 * @param outImRow should be the row to place the summed a-scan
	 * @param curve should be an integer array containing the values of the curve in pixels in each x column of the image. This method will always start at x=0 and end at x = width
	 * @param thickness should be the size in pixels of the window around the curve that is averaged (the window runs from curve - thickness/2 up to, but not including, curve + thickness/2)
	 */
	public static void sumColumnsCurve(BufferedImage imBuf, WritableRaster outIm, int outImRow, int[] curve, int thickness) {
		long tmp = 0;
		int maxCol = imBuf.getWidth();

		// Half-window; an odd thickness loses one pixel, e.g. thickness 7 reads curve-3 to curve+2
		// (6 rows) and divides by 6.
		int SVPSize = thickness / 2;

		int[] sample = new int[3];

		WritableRaster dBuf = imBuf.getRaster();

		for (int i = 0; i < maxCol; i++) {
			// Rows outside the image make getPixel throw; the curve must sit at least thickness/2
			// from the edges.
			for (int j = curve[i] - SVPSize; j < curve[i] + SVPSize; j++) {
				sample = dBuf.getPixel(i, j, sample);
				tmp += sample[0];
			}

			// Only band 0 is read and written, so colour frames contribute their first channel
			// only.
			outIm.setSample(i, outImRow, 0, (int) (tmp / Math.max(1, 2 * SVPSize)));
			tmp = 0;
		}
	}

	/**
	 * Method of the sumColumnsSimple() method. This sums each a-scan with respect to the given array of integers (the curve) for every frame of the given OCTVolume and places the result in the given WritableRaster (outIm)
	 * This method differs from make SVP by using a window from the curves to sum y pixels
	 * @param imBuf should be the raster representing the current scan being summed
	 * @param outIm should be the SVP raster
	 * @param outImRow should be the row to place the summed a-scan
	 * @param topCurve should be an integer array containing the values of the top curve in pixels in each x column of the image. This method will always start at x=0 and end at x = width
	 * @param bottomCurve should be an integer array containing the values of the bottom curve in pixels in each x column of the image. This method will always start at x=0 and end at x = width
	 */
	public static void sumColumnsCurve(BufferedImage imBuf, WritableRaster outIm, int outImRow, int[] topCurve, int[] bottomCurve) {
		long tmp = 0;
		int maxCol = imBuf.getWidth();

		int[] sample = new int[3];

		WritableRaster dBuf = imBuf.getRaster();

		int thickness;
		
		for (int i = 0; i < maxCol; i++) {
			thickness = bottomCurve[i] - topCurve[i];
			
			// Counts both end rows, e.g. top 10, bottom 14 gives 4+1 = 5; equal curves give 1.
			thickness += (thickness < 0) ? -1 : 1; // extend by one pixel in the direction of the sign
			
			for (int j = topCurve[i]; j != topCurve[i] + thickness; j += Math.signum(thickness)) {
				sample = dBuf.getPixel(i, j, sample);
				tmp += sample[0];
			}
			
			outIm.setSample(i, outImRow, 0, (int) (tmp / Math.abs(thickness)));
			tmp = 0;
		}
	}

	/**
	 * A method for taking an A-scan (or sometimes refered to as A-line) and summing its y values over a certain x area (typically the entire volume but this is generally preselected), 
	 * this is a simple SVP of the whole OCTVolume
	 * @param imBuf should be a BufferedImage representing the frame being summed
	 * @param outIm should be the WritableRaster to place the summed a-scans in the row outImRow
	 * @param outImRow should be the row of outIm to place the summed a-scans
	 * @param range should be an integer array containing the first row and last row to include in the SVP [firstRow, lastRow] with [0] being the first and [1] being the last
	 */
	public static void sumColumnsSimple(BufferedImage imBuf, WritableRaster outIm, int outImRow, int[] range) {
		int maxRow = imBuf.getHeight();
		int maxCol = imBuf.getWidth();

		WritableRaster dBuf = imBuf.getRaster();

		int[] colRange = new int[2];

		long tmp = 0;

		int[] sample = new int[3];

		// A null range means every row of the frame, [0, height).
		if (range == null) {
			colRange[0] = 0;
			colRange[1] = maxRow;
		} else
			colRange = range;

		for (int i = 0; i < maxCol; i++) {
			// The upper bound is exclusive, e.g. range {10, 20} averages rows 10 to 19.
			for (int j = colRange[0]; j < colRange[1]; j++) { // average of (op) pixels' int values
				sample = dBuf.getPixel(i, j, sample);
				tmp += sample[0];
			}

			// Equal range ends divide by zero and throw ArithmeticException.
			outIm.setSample(i, outImRow, 0, (int) (tmp / (colRange[1] - colRange[0])));

			tmp = 0;
		}
	}

	public static OCTVolume videoImport(String fName) {
		ArrayList<BufferedImage> loadList = new ArrayList<BufferedImage>();

		IMediaReader reader = ToolFactory.makeReader(fName);
		// Frames decode as 3-byte BGR; later sums read band 0 only.
		reader.setBufferedImageTypeToGenerate(BufferedImage.TYPE_3BYTE_BGR);

		reader.addListener(new MediaListenerAdapter() {
			int ind = 0;
			public void onVideoPicture(IVideoPictureEvent evt) {
				loadList.add(evt.getImage());
				System.out.println("Reading Frame: " + ind);
				ind++;
			};
		});

		// readPacket returns null while packets remain, so this spins until end of file or an
		// error, firing onVideoPicture for each decoded frame.
		while (reader.readPacket() == null) {

		}

		reader.close();

		// An empty file leaves the list empty and the OCTVolume constructor throws on get(0).
		return new OCTVolume(loadList);

	}
}

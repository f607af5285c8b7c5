package velrinex;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_2D;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import valnovex.OCTVolume;

/**
 * Phase correlation of equal-size single-band frames. Each frame sits in the centre of a zero
 * field three times its size, so a shift up to one frame width or height wraps without aliasing.
 */
public class PhaseCorr {
	private int corrwidth;
	private int corrheight;
	private int basewidth;
	private int baseheight;
	private Rectangle quadOne;
	private Rectangle quadTwo;
	private Rectangle quadThree;
	private Rectangle quadFour;

	public PhaseCorr(OCTVolume vol) {
		// padded with zeros to a total size of 3 x raster
		vol.getRasters();
		basewidth = vol.getOCTWidth();
		baseheight = vol.getOCTHeight();
		// Integer product; with a 500 by 300 frame the field is 1500 by 900 and each FFT buffer
		// holds 2 * 1500 * 900 floats.
		corrwidth = basewidth * 3;
		corrheight = baseheight * 3;

		// edges have floor() of the halves, which are within the padding
		// region.
		quadOne = new Rectangle(0, 0, Math.round(corrwidth / 2),
				Math.round(corrheight / 2));// x, y, width, height. origin
													// starts top-left
		// The right and bottom quadrants take the larger half of an odd size, so the last column
		// and row of the field, a shift of -1, lie in a quadrant.
		quadTwo = new Rectangle(Math.round(corrwidth / 2), 0, (int) Math.ceil(corrwidth / 2.0),
				Math.round(corrheight / 2));
		quadThree = new Rectangle(Math.round(corrwidth / 2),
				Math.round(corrheight / 2), (int) Math.ceil(corrwidth / 2.0),
				(int) Math.ceil(corrheight / 2.0));
		quadFour = new Rectangle(0, Math.round(corrheight / 2),
				Math.round(corrwidth / 2), (int) Math.ceil(corrheight / 2.0));

	}

	public PhaseCorr(BufferedImage im) {
		// padded with zeros to a total size of 3 x raster
		basewidth = im.getWidth();
		baseheight = im.getHeight();
		corrwidth = basewidth * 3;
		corrheight = baseheight * 3;

		// edges have floor() of the halves, which are within the padding
		// region.
		quadOne = new Rectangle(0, 0, Math.round(corrwidth / 2),
				Math.round(corrheight / 2));// x, y, width, height. origin
													// starts top-left
		// The ceiling of the half covers the last column and row of an odd field.
		quadTwo = new Rectangle(Math.round(corrwidth / 2), 0,
				(int) Math.round(Math.ceil(corrwidth / 2.0)),
				(int) Math.round(Math.ceil(corrheight / 2.0)));
		quadThree = new Rectangle(Math.round(corrwidth / 2),
				Math.round(corrheight / 2),
				(int) Math.round(Math.ceil(corrwidth / 2.0)),
				(int) Math.round(Math.ceil(corrheight / 2.0)));
		quadFour = new Rectangle(0, Math.round(corrheight / 2),
				(int) Math.round(Math.ceil(corrwidth / 2.0)),
				(int) Math.round(Math.ceil(corrheight / 2.0)));

	}

	/**
	 * Works on a copy so the caller's raster is not changed. Smoothing before Sobel keeps the edge
	 * map from being driven by speckle noise.
	 */
	public WritableRaster preprocess(WritableRaster rast) {
		// copy rast to new Rast
		WritableRaster processedRast = rast.createCompatibleWritableRaster();
		processedRast.setRect(rast);

		processedRast = gaussianFilter(processedRast);
		processedRast = sobelFilter(processedRast);

		return processedRast;
	}

	public Point correlate(WritableRaster baseRaster,
			WritableRaster toShiftRaster) {
		// Initialization and padding of image with zeros
		Point p;
		WritableRaster padRast1 = baseRaster.createCompatibleWritableRaster(
				corrwidth, corrheight); // pad width by 3x, height by 3y.
		WritableRaster padRast2 = toShiftRaster.createCompatibleWritableRaster(
				corrwidth, corrheight); // both have same width & height

		// Frame goes into the centre third at (basewidth, baseheight); both rasters must be
		// basewidth by baseheight or setRect clips them.
		padRast1.setRect(basewidth, baseheight, baseRaster);
		padRast2.setRect(basewidth, baseheight, toShiftRaster);

		// FFT and complex conjugate, inverse FFT ( normalize cross power
		// spectrum)
		float[] fft1 = getFFT(padRast1);
		float[] fft2 = getFFT(padRast2);
		// Conjugate of the shifted frame times the base gives the cross-power spectrum; the order
		// sets the sign of the shift.
		complexConjugate(fft2);
		elementWiseComplexMult(fft1, fft2);
		// Clone is needed because elementWiseComplexAbs packs magnitudes into the first half,
		// which would overwrite fft1.
		float[] absoffft = fft1.clone();
		elementWiseComplexAbs(absoffft);
		// Dividing by the magnitude leaves only phase; a zero magnitude gives NaN or infinity in
		// that bin.
		elementWiseComplexbyRealDivison(fft1, absoffft);
		getInverseFFT(fft1);

		// Search for max and return changein position.
		p = sortAndFindShift(fft1);

		return p;
	}

	/**
	 * Both arrays are changed in place: shiftfft is conjugated and basefft ends up as the
	 * correlation surface. Callers that reuse an FFT must pass a clone.
	 */
	public Point correlate(float[] basefft, float[] shiftfft) {
		Point p;

		// complex conjugate -- normalize -- inverse FFT
		complexConjugate(shiftfft);
		elementWiseComplexMult(basefft, shiftfft);
		float[] absoffft = basefft.clone();
		elementWiseComplexAbs(absoffft);
		elementWiseComplexbyRealDivison(basefft, absoffft);
		getInverseFFT(basefft);

		// Search for max and return changein position.
		p = sortAndFindShift(basefft);

		return p;
	}

	/**
	 * Applies only the vertical component of shift; shift.x is ignored.
	 */
	public WritableRaster align(Point shift, WritableRaster toAlign) {
		WritableRaster imShifted = toAlign.createCompatibleWritableRaster();
		AffineTransform tx = AffineTransform.getTranslateInstance(0,
				 shift.y);
		AffineTransformOp op = new AffineTransformOp(tx,
				AffineTransformOp.TYPE_BILINEAR);
		op.filter(toAlign, imShifted);

		return imShifted;
	}

	/**
	 * Only real parts (even indices) are searched. max starts at 0, so if every value is at most 0
	 * the index stays 0 and the shift is (0, 0).
	 */
	private Point sortAndFindShift(float[] buffer) {
		// Find Max
		float max = 0;
		int maxind = 0;
		int col = 0;
		int row = 0;

		for (int i = 0; i < buffer.length; i += 2) {

			if (buffer[i] > max) {
				max = buffer[i];
				maxind = i / 2;
			}
		}

		// Find x and y position of max.

		col = maxind % corrwidth;
		row = maxind / corrwidth;

		return getRealShift(new Point(col, row));

	}

	/**
	 * Peaks past the half field are wrapped negative shifts: column 1499 of 1500 maps to -1.
	 */
	private Point getRealShift(Point origPoint) {
		// Maps the peak position to a signed shift by quadrant

		Point endShift = new Point();

		if (quadOne.contains(origPoint)) {
			endShift.setLocation(origPoint);
		} else if (quadTwo.contains(origPoint)) {
			endShift.x = origPoint.x - corrwidth;
			endShift.y = origPoint.y;
		} else if (quadThree.contains(origPoint)) {
			endShift.x = origPoint.x - corrwidth;
			endShift.y = origPoint.y - corrheight;
		} else if (quadFour.contains(origPoint)) {
			endShift.x = origPoint.x;
			endShift.y = origPoint.y - corrheight;
		} else {
			endShift.setLocation(new Point(0, 0));
		}

		return endShift;
	}

	public float[] getFFT(WritableRaster r) {
		// returns complex FFT, packed in matrix form (C-style), hence
		// 2*width*height float values. A complex value is treated as two
		// real adjacent values.
		float[] buffer = new float[corrwidth * 2 * corrheight];
		FloatFFT_2D fft = new FloatFFT_2D(corrheight, corrwidth);

		// Reads only band 0 into the first half of the buffer, as realForwardFull expects.
		r.getSamples(0, 0, corrwidth, corrheight, 0, buffer);
		// Just one band is read.

		fft.realForwardFull(buffer); // jtransform library is transpose relative
										// to my notation.

		return buffer;
	}

	private void getInverseFFT(float[] mat) {
		FloatFFT_2D ifft = new FloatFFT_2D(corrheight, corrwidth);
		// Scaled inverse, so values are the normalised correlation surface.
		ifft.complexInverse(mat, true);

	}

	public void complexConjugate(float[] mat) {
		// operates in place

		for (int i = 1; i < mat.length; i += 2) {
			mat[i] = -mat[i];
		}
	}

	public void elementWiseComplexMult(float[] mat1, float[] mat2) {
		// operates in place
		float tmp1;
		float tmp2;

		for (int i = 0; i < mat1.length; i += 2) {
			tmp1 = (mat1[i] * mat2[i]) - (mat1[i + 1] * mat2[i + 1]);
			tmp2 = (mat1[i + 1] * mat2[i]) + (mat1[i] * mat2[i + 1]);

			mat1[i] = tmp1;
			mat1[i + 1] = tmp2;

		}
	}

	public void elementWiseComplexAbs(float[] mat) {
		// operates in place. resulting mat coefficients are half of original
		// dimension.

		for (int i = 0, j = 0; i < mat.length; i += 2, j++) {
			// Writes index j = i / 2 while reading i and i + 1, which are at or ahead of j, so no
			// unread input is overwritten.
			mat[j] = (float) Math.sqrt((mat[i] * mat[i])
					+ (mat[i + 1] * mat[i + 1]));
		}
	}

	public void elementWiseComplexbyRealDivison(float[] matcomplex,
			float[] matreal) {
		for (int i = 0; i < matcomplex.length; i += 2) {
			// matreal holds one magnitude per complex pair, so pair i uses index i / 2.
			matcomplex[i] /= matreal[i / 2];
			matcomplex[i + 1] = matcomplex[i + 1] / matreal[i / 2];
		}

	}

	private static WritableRaster gaussianFilter(WritableRaster inputRaster) {
		// 5x5 kernel symmetric about its centre, zero-filled at the edges so border pixels darken.
		float[] gauskernel = { 0.012f, 0.0233f, 0.0291f, 0.0233f, 0.012f,
				0.0233f, 0.0454f, 0.0566f, 0.0454f, 0.0233f, 0.0291f, 0.0566f,
				0.0707f, 0.0566f, 0.0291f, 0.0233f, 0.0454f, 0.0566f, 0.0454f,
				0.0233f, 0.012f, 0.0233f, 0.0291f, 0.0233f, 0.012f };
		WritableRaster imGaus = inputRaster.createCompatibleWritableRaster();
		ConvolveOp gausFilt = new ConvolveOp(new Kernel(5, 5, gauskernel),
				ConvolveOp.EDGE_ZERO_FILL, null);
		gausFilt.filter(inputRaster, imGaus);

		return imGaus;
	}

	private static WritableRaster sobelFilter(WritableRaster inputRaster) {
		// Scharr-style 3/10/3 weights; the y kernel is the x kernel transposed.
		float[] sobelXkernel = { 3, 0, -3, 10, 0, -10, 3, 0, -3 };
		float[] sobelYkernel = { 3, 10, 3, 0, 0, 0, -3, -10, -3 };

		float[] sobelyval = new float[1];
		float[] sobelxval = new float[1];

		int[] sobelval = new int[1];

		BufferedImage imSobelresult = new BufferedImage(
				inputRaster.getWidth(), inputRaster.getHeight(),
				BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster sobelRasterResult = imSobelresult.getRaster();

		// Results Collection. The kernels are summed in floats: a convolution into the integer
		// raster would clip negative gradients to zero. Edge pixels stay zero, as with a zero-fill
		// edge.
		for (int x = 1; x < inputRaster.getWidth() - 1; x++) {
			for (int y = 1; y < inputRaster.getHeight() - 1; y++) {
				sobelxval[0] = 0;
				sobelyval[0] = 0;
				for (int k = 0; k < 9; k++) {
					float v = inputRaster.getSampleFloat(x + k % 3 - 1, y + k / 3 - 1, 0);
					sobelxval[0] += sobelXkernel[k] * v;
					sobelyval[0] += sobelYkernel[k] * v;
				}
				// Gradient magnitude saturates at the largest TYPE_USHORT_GRAY value.
				sobelval[0] = Math.min(0xffff, (int) Math.sqrt((sobelxval[0] * sobelxval[0])
						+ (sobelyval[0] * sobelyval[0])));
				sobelRasterResult.setPixel(x, y, sobelval);

			}
		}

		return sobelRasterResult;
	}
	
	public Dimension getCorrDimension(){
		return new Dimension(corrwidth, corrheight);
	}

	public static void main(String[] args) {
		try {
			BufferedImage im = ImageIO.read(new File(
					"/project_folders/Image_Phase_Correlation/oct1.jpg"));
			ImageIO.read(new File(
					"/project_folders/Image_Phase_Correlation/oct2.jpg"));
			BufferedImage imOpShiftedSobel = new BufferedImage(
					im.getWidth(), im.getHeight(),
					BufferedImage.TYPE_USHORT_GRAY);
			BufferedImage imOpSobel = new BufferedImage(im.getWidth(),
					im.getHeight(), BufferedImage.TYPE_USHORT_GRAY);

			PhaseCorr p = new PhaseCorr(im);
			WritableRaster Rbuf = imOpSobel.getRaster();
			WritableRaster RbufShift = imOpShiftedSobel.getRaster();
			p.correlate(Rbuf, RbufShift);
		} catch (IOException ex) {
			Logger.getLogger(PhaseCorr.class.getName()).log(Level.SEVERE, null,
					ex);
		}

	}

}

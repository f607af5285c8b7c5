package wellaLia;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Rules of the filters and the path graph that segmentation rests on. */
public class SegmentationRulesTest {

	private static BufferedImage flat(int width, int height, int level) {
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				im.getRaster().setSample(x, y, 0, level);
		return im;
	}

	@Test
	public void theRectangularAverageOfAFlatImageIsThatImage() {
		BufferedImage im = flat(20, 20, 100), out = CFilters.rectangularAverageFilter(im, 2, 3);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				assertEquals("(" + x + "," + y + ")", im.getRGB(x, y), out.getRGB(x, y));
	}
}

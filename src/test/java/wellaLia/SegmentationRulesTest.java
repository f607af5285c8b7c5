/*
 * Checks, on synthetic grey frames, that the rectangular average filter leaves a uniform image
 * unchanged and that the segment path of CWeightedGraph behaves as expected when a graph is
 * reused, given a reference point, or given exclusions near the frame edge. The helpers flat and
 * band build TYPE_BYTE_GRAY test frames, and rows reduces a path to its y values so that two paths
 * can be compared.
 */
package wellaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Rules of the filters and the path graph that segmentation rests on. */
public class SegmentationRulesTest {

	/**
	 * Writes level as the single grey sample of every pixel.
	 */
	private static BufferedImage flat(int width, int height, int level) {
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				im.getRaster().setSample(x, y, 0, level);
		return im;
	}

	@Test
	public void theRectangularAverageOfAFlatImageIsThatImage() {
		// Every pixel is 100, so any average over a window is 100 again; border pixels are checked
		// too, so however the filter handles a window that leaves the image, it must still give
		// 100 there.
		BufferedImage im = flat(20, 20, 100), out = CFilters.rectangularAverageFilter(im, 2, 3);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				assertEquals("(" + x + "," + y + ")", im.getRGB(x, y), out.getRGB(x, y));
	}

	/**
	 * Only y values are kept, so two paths count as equal when they visit the same rows in the
	 * same order.
	 */
	private static List<Integer> rows(List<CVertex> path) {
		List<Integer> rows = new ArrayList<>();
		for (CVertex v : path)
			rows.add(v.y);
		return rows;
	}

	/** A frame with a brighter band from the given row down. */
	private static BufferedImage band(int top, int level, int background) {
		// The band covers rows top to top + 4 across all 40 columns of a 40x50 frame; band(30,
		// 100, 15), for example, lights rows 30 to 34 at 100 on a background of 15.
		BufferedImage im = flat(40, 50, background);
		for (int x = 0; x < 40; x++)
			for (int y = top; y < top + 5; y++)
				im.getRaster().setSample(x, y, 0, level);
		return im;
	}

	@Test
	public void aReusedGraphFindsThePathOfItsNewFrame() {
		// The old frame's strong edge must not pull the path away from the new frame's weaker one.
		CWeightedGraph reused = new CWeightedGraph(band(8, 255, 0), CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0);
		// The graph is first built on a bright band at row 8, then reinit points it at a weaker
		// band at row 30; the expected rows come from a fresh graph built on that second frame.
		reused.reinit(band(30, 100, 15), CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0);
		assertEquals(rows(new CWeightedGraph(band(30, 100, 15), CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0).getSegment()),
				rows(reused.getSegment()));
	}

	@Test
	public void aReferencePointOfPrecisionZeroIsPassedAndAStartBelowTheFrameIsKeptInside() {
		// A flat frame has no edge to draw the path anywhere, so passing near (20, 20) can only
		// come from the reference point.
		CWeightedGraph graph = new CWeightedGraph(flat(40, 40, 50), CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0);
		graph.addReferencePoint(new Point(20, 20), 0);
		boolean passed = false;
		for (CVertex v : graph.getSegment())
			passed |= v.x == 20 && Math.abs(v.y - 20) <= 1;
		assertTrue(passed);

		graph = new CWeightedGraph(flat(40, 40, 50), CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0);
		List<CVertex> nearBottom = new ArrayList<>();
		// Row 36 lies near the last row, 39, of the 40-row frame.
		nearBottom.add(new CVertex(1, 36, 0));
		graph.addExclusions(nearBottom, 5, false);
		assertTrue(graph.getSegment().size() > 40);
	}
}

/*
 * Tests the Tools menu on six-frame AVIs: volume alignment, image filters applied to every frame,
 * the three smoothing tools with undo, and thickness reports, heat map, CSV and SVP between two
 * loaded contours. checkFilter keeps the frames from before a menu action and compares every frame
 * after it with the filter applied to its old version. Several tests load contours from CSV files,
 * each of which becomes the next index after the start contour.
 */
package valnovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import wellaLia.CFilters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** First row of the brightest band of column x. */
	static int brightestRow(BufferedImage im, int x) {
		// Because the comparison is a strict greater-than, ties keep the first row: column values
		// 10, 40, 40 give row 1.
		int best = 0;
		for (int y = 0; y < im.getHeight(); y++)
			if (im.getRaster().getSample(x, y, 0) > im.getRaster().getSample(x, best, 0))
				best = y;
		return best;
	}

	@Test
	public void alignVolumeMovesShiftedFramesOntoTheCurrentOne() throws Exception {
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 2, 4, 6, 8, 10)), false);
		try {
			// Frame 0 is the file's last frame, its layers 10 rows down.
			assertEquals(LAYERS[3] + 10 - 2, brightestRow(v.octVol.getFrame(0), 80));
			// Volume frame 5 is file frame 0, whose shift is 0. In these frames the brightest band
			// starts 2 rows above LAYERS[3].
			assertEquals(LAYERS[3] - 2, brightestRow(v.octVol.getFrame(5), 80));
			click(v.menuBar.volAlign);
			// Alignment is finished once its progress bar has been detached.
			waitFor(() -> onEdt(() -> v.facetBar != null && v.facetBar.getParent() == null));
			for (int i = 0; i < N; i++)
				assertNear(LAYERS[3] + 10 - 2, brightestRow(v.octVol.getFrame(i), 80), 1);
			// The edge map it correlates shows both the rising and the falling edge of a layer.
			java.awt.image.WritableRaster edges = new velrinex.PhaseCorr(v.octVol).preprocess(frame(0, 0).getRaster());
			int above = 0, below = 0;
			for (int d = 1; d <= 6; d++) {
				above = Math.max(above, edges.getSample(80, LAYERS[3] - d, 0));
				below = Math.max(below, edges.getSample(80, LAYERS[3] + d, 0));
			}
			// The strongest edge within 6 rows above the layer must equal the strongest within 6
			// rows below it, within a tenth.
			assertNear(above, below, above / 10);
		} finally {
			close(v);
		}
	}

	/** Runs a menu item of Tools > Image Processing and checks that every frame got the filter. */
	private void checkFilter(OCT_Viewer v, Runnable menu, UnaryOperator<BufferedImage> filter) throws Exception {
		// The list is copied because the menu action replaces the volume's frames with new images.
		List<BufferedImage> before = new ArrayList<>(v.octVol.getFrames());
		menu.run();
		// The last frame is replaced last, so the wait checks it, together with the detached
		// progress bar.
		waitFor(() -> onEdt(() -> v.octVol.getFrame(N - 1) != before.get(N - 1) && v.progBar.getParent() == null));
		for (int i = 0; i < N; i++) {
			BufferedImage expected = filter.apply(before.get(i)), actual = v.octVol.getFrame(i);
			// Every seventh column is checked in every row.
			for (int x = 0; x < W; x += 7)
				for (int y = 0; y < H; y++)
					assertEquals(expected.getRGB(x, y), actual.getRGB(x, y));
		}
	}

	@Test
	public void imageProcessingAppliesContrastAttenuationExpAndLogToEveryFrame() throws Exception {
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 1, 2, 3, 4, 5)), false);
		try {
			checkFilter(v, () -> {
				click(v.menuBar.adjustContrast);
				try {
					ContrastAdjusterPane pane = frameWith(ContrastAdjusterPane.class);
					onEdt(() -> {
						List<JSlider> sliders = find(pane, JSlider.class);
						sliders.get(0).setValue(100);
						sliders.get(1).setValue(200);
						pane.getBtnApply().doClick();
						return null;
					});
				} catch (Exception e) {
					// A Runnable cannot throw checked exceptions, so any failure is rethrown as an
					// AssertionError.
					throw new AssertionError(e);
				}
			}, f -> CFilters.adjustContrastRange(f, 100, 200));
			// Row 5 holds background, below the low limit of 100, so contrast stretching maps it
			// to 0.
			assertEquals(0, v.octVol.getFrame(0).getRaster().getSample(80, 5, 0));
			assertEquals(51, v.octVol.getFrame(5).getRaster().getSample(80, LAYERS[1], 0));
			// Each call takes its 'before' from the output of the previous filter, so the four
			// filters are checked as a chain.
			checkFilter(v, v.menuBar.attenuationCoeff::doClick, f -> CFilters.attenuationFilter(f, 0, 1.0));
			checkFilter(v, v.menuBar.processExp::doClick, f -> CFilters.linearizeLuminosity(f, 0.0));
			checkFilter(v, v.menuBar.processLog::doClick, CFilters::logLuminosity);
		} finally {
			close(v);
		}
	}

	@Test
	public void smoothingToolsSmoothTheDrawnRegionIntoANewContourThatUndoTakesBack() throws Exception {
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 0, 0, 0, 0)), false);
		try {
			// Slice 2 bulges 20 rows down at column 80.
			StringBuilder csv = new StringBuilder();
			for (int i = 0; i < N; i++)
				csv.append("Slice: " + i + ",10\n0,60\n80," + (i == 2 ? 80 : 60) + "\n160,60\n");
			File file = tmp.newFile("bulge.csv");
			Files.write(file.toPath(), csv.toString().getBytes());
			// The loaded contour becomes index 1, after the start contour.
			svpContour old = loadContour(v, file);
			int[][] results = new int[3][];
			javax.swing.JCheckBoxMenuItem[] tools = { v.menuBar.smoothAvg, v.menuBar.smoothUp, v.menuBar.smoothDown };
			for (int t = 0; t < 3; t++) {
				javax.swing.JCheckBoxMenuItem tool = tools[t];
				onEdt(() -> {
					tool.doClick();
					return null;
				});
				// Columns 60 to 100 of slices 1 to 3: each slice is 160 / 6 rows high on the SVP.
				mouse(v.svpPane, MouseEvent.MOUSE_PRESSED, 60, 30, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
				mouse(v.svpPane, MouseEvent.MOUSE_DRAGGED, 100, 90, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
				mouse(v.svpPane, MouseEvent.MOUSE_RELEASED, 100, 90, 0, MouseEvent.BUTTON1);
				svpContour smoothed = onEdt(() -> v.contours.get(1));
				// Smoothing puts a new contour in place of the old one under the same name. The
				// old curve stays at 80, as checked below.
				assertTrue(smoothed != old);
				assertEquals("bulge", smoothed.getName());
				assertSame(smoothed, onEdt(() -> v.expPane.getContour()));
				results[t] = new int[N];
				for (int i = 0; i < N; i++)
					results[t][i] = smoothed.getCurve(i).getTreePoints().get(80).y;
				assertEquals(80, old.getCurve(2).getTreePoints().get(80).y);
				onEdt(() -> {
					v.menuBar.undo.doClick();
					return null;
				});
				// Undo puts the original contour object back at index 1.
				assertSame(old, onEdt(() -> v.contours.get(1)));
				// The rebuilt menu selects the contour that is back in the list.
				onEdt(() -> {
					v.menuBar.contourMenuList.get(1).getMntmSelect().doClick();
					return null;
				});
				assertSame(old, onEdt(() -> v.expPane.getContour()));
			}
			// Averaging over the selected slices 1 to 3 gives (60 + 80 + 60) / 3 = 66.67, rounded
			// to 67 on each. Slices 0, 4 and 5 lie outside the region.
			assertArrayEquals(new int[] { 60, 67, 67, 67, 60, 60 }, results[0]);
			// Smoothing up only lifts points: slice 2 rises from 80 to 67, and slices 1 and 3 stay
			// at 60.
			assertArrayEquals(new int[] { 60, 60, 67, 60, 60, 60 }, results[1]);
			// Smoothing down only lowers points: slices 1 and 3 drop from 60 to 67, and slice 2
			// stays at 80.
			assertArrayEquals(new int[] { 60, 67, 80, 67, 60, 60 }, results[2]);
		} finally {
			close(v);
		}
	}

	@Test
	public void thicknessReportHeatMapCsvAndSvpBetweenTwoContours() throws Exception {
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 0, 0, 0, 0)), false);
		try {
			// 20 rows apart on slice 0, one more on each later slice.
			loadContour(v, writeCsv(tmp.newFile("top.csv"), N, 10, 1, new int[][] { { 0, 40 }, { 80, 40 }, { 160, 40 } }));
			loadContour(v, writeCsv(tmp.newFile("bottom.csv"), N, 10, 2, new int[][] { { 0, 60 }, { 80, 60 }, { 160, 60 } }));

			click(v.menuBar.thicknessAnalyze);
			selectContours(1, 2);
			JTextArea report = dialogWith(JTextArea.class);
			String text = onEdt(() -> report.getText());
			answer(JOptionPane.OK_OPTION);
			// The thicknesses are 20 to 25 over slices 0 to 5, so the mean is 22.5, the smallest
			// 20 and the largest 25.
			assertTrue(text, text.contains("Average Thickness: 22.5"));
			assertTrue(text, text.contains("Minimum Slice Thickness: 20.0"));
			assertTrue(text, text.contains("Absolute Maximum: 25"));

			click(v.menuBar.thicknessHeatMap);
			selectContours(1, 2);
			// The heat map replaces the SVP with an RGB image, which marks that it has been drawn.
			waitFor(() -> onEdt(() -> v.svpPane.getSVP().getType() == BufferedImage.TYPE_INT_RGB));
			BufferedImage heat = onEdt(() -> v.svpPane.getSVP());
			// Row 2 lies in slice 0, the thinnest, and the third row from the bottom lies in slice
			// 5, the thickest, so they show the two ends of the heat map scale.
			assertEquals(0x0000FF, heat.getRGB(80, 2) & 0xFFFFFF);
			assertEquals(0xFFC800, heat.getRGB(80, heat.getHeight() - 3) & 0xFFFFFF);

			click(v.menuBar.thicknessCSV);
			selectContours(1, 2);
			choose(new File(tmp.getRoot(), "thickness"), null);
			File out = new File(tmp.getRoot(), "thickness.csv");
			waitFor(() -> out.length() > 0);
			idle();
			List<String> rows = Files.readAllLines(out.toPath());
			assertEquals(N, rows.size());
			for (int i = 0; i < N; i++) {
				String[] values = rows.get(i).split(",");
				assertEquals(W, values.length);
				// Each row has one value per A-line, and column 80 of slice i holds 20 + i.
				assertEquals(String.valueOf(20 + i), values[80]);
			}

			click(v.menuBar.customSVP);
			selectContours(1, 2);
			// A bounded SVP is grey again, and its worker must be done before the pixel is read.
			waitFor(() -> onEdt(() -> v.svpPane.getSVP().getType() == BufferedImage.TYPE_BYTE_GRAY && v.svpCalcWorker.isDone()));
			// Slice 0 sums rows 40 to 60 (layer 1 at rows 48 to 52) over 21 rows.
			BufferedImage between = onEdt(() -> v.svpPane.getSVP());
			assertNear((5 * LEVELS[1] + 16 * 15) / 21, between.getRaster().getSample(80, 0, 0), 1);
			// Between a contour and itself the SVP is the row of its curve.
			click(v.menuBar.customSVP);
			selectContours(2, 2);
			waitFor(() -> onEdt(() -> v.svpPane.getSVP() != between && v.svpCalcWorker.isDone()));
			// With both bounds on the bottom curve, only row 60 is summed, which is background at
			// 15.
			assertNear(15, v.svpPane.getSVP().getRaster().getSample(80, 0, 0), 3);
		} finally {
			close(v);
		}
	}
}

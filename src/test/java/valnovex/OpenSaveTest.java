/*
 * Tests opening and saving through a full OCT_Viewer driven by the Harness helpers. Each test
 * writes a synthetic volume into a temporary folder and opens it. It then acts through menu items,
 * file choosers and dialogs, and checks the loaded volume, the SVP or the files written. The saves
 * finish after the click returns, so results are read only after a wait on the export worker or on
 * a file's length. Every test closes its viewer in a finally block, so a failed assertion leaves
 * no window open for the next test.
 */
package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenSaveTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so file names such as
	 * "vol.avi" can repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensAnAviWithItsFramesInOrderAndComputesTheSvp() throws Exception {
		List<BufferedImage> frames = frames(0, 0, 0, 0, 0, 0);
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames), false);
		try {
			assertEquals(N, v.octVol.numBScans);
			assertEquals(W, v.octVol.getOCTWidth());
			assertEquals(H, v.octVol.getOCTHeight());
			// OCTVolume keeps the B-scans in reverse order: frame i is the file's frame N-1-i.
			for (int i = 0; i < N; i++) {
				BufferedImage f = v.octVol.getFrame(N - 1 - i);
				// Column 10 + 20i carries the marker of file frame i and column 30 + 20i its
				// background, both on row 2. The expected levels are 255 and 15, with a tolerance
				// of 3 grey levels.
				assertNear(255, f.getRaster().getSample(10 + 20 * i, 2, 0), 3);
				assertNear(15, f.getRaster().getSample(30 + 20 * i, 2, 0), 3);
				// Column 80 on row LAYERS[3] lies in the deepest synthetic layer, which every
				// frame shows at level LEVELS[3] because all six shifts are 0.
				assertNear(LEVELS[3], f.getRaster().getSample(80, LAYERS[3], 0), 3);
			}
			// The start contour is hidden and sums the band around its default curve.
			BufferedImage svp = onEdt(() -> v.svpPane.getSVP());
			// The SVP has one column per A-line and one row per B-scan.
			assertEquals(W, svp.getWidth());
			assertEquals(N, svp.getHeight());
			// The AVI opens with a scan height ratio of exactly 1.0, unlike the .oct file in the
			// next test.
			assertEquals(1.0, v.octVol.getScanHeightRatio(), 0);
			// A shorter volume opened at frame 4 of this one opens on its own frame 0.
			for (int i = 0; i < 4; i++)
				wheel(v.svpPane, 50, 50, 0, 1);
			// Four wheel steps of +1 each move the explorer pane from frame 0 to frame 4.
			assertEquals(4, onEdt(() -> v.expPane.frameInd).intValue());
			openIn(v, writeAvi(tmp.newFile("short.avi"), frames(0, 0)), false);
			// The second volume has only 2 frames, so index 4 is out of range and the viewer falls
			// back to frame 0.
			assertEquals(0, onEdt(() -> v.expPane.frameInd).intValue());
			// After the switch, the thickness the explorer pane shows must match the first curve
			// of its active contour.
			assertEquals(v.expPane.getContour().getCurve(0).getThickness(), onEdt(() -> v.expPane.getThickness()).intValue());
		} finally {
			close(v);
		}
	}

	@Test
	public void opensAnOctVolumeFlippedWithVisibleGreyLevelsAndItsScanRatio() throws Exception {
		// 3 frames of 40 A-lines with 30 samples each; the first half of each A-line is bright.
		int[][][] samples = new int[3][40][30];
		// Samples 0 to 14 of every A-line are set to 1000, and samples 15 to 29 stay 0.
		for (int[][] frame : samples)
			for (int[] line : frame)
				for (int s = 0; s < 15; s++)
					line[s] = 1000;
		// The last two arguments, 6.0 and 3.0, lead to the 0.5 height ratio asserted below.
		OCT_Viewer v = open(writeOct(tmp.newFile("vol.oct"), samples, 6.0, 3.0), true);
		try {
			assertEquals(3, v.octVol.numBScans);
			assertEquals(40, v.octVol.getOCTWidth());
			assertEquals(30, v.octVol.getOCTHeight());
			assertEquals(0.5, v.octVol.getScanHeightRatio(), 1e-9);
			// The reader puts sample 0 at the bottom row; the flip puts it back on top.
			waitFor(() -> (v.octVol.getFrame(2).getRGB(5, 2) & 0xFF) == 255);
			for (int i = 0; i < 3; i++) {
				// Row 2 lies in the bright samples 0 to 14, and row 25 lies in the dark samples 15
				// to 29.
				assertEquals(0xFFFFFF, v.octVol.getFrame(i).getRGB(5, 2) & 0xFFFFFF);
				assertEquals(0, v.octVol.getFrame(i).getRGB(5, 25) & 0xFFFFFF);
			}
			// On the 40 by 20 SVP the crosshair labels at (0, 0) stay inside the pane.
			BufferedImage svp = onEdt(() -> {
				// The pane is painted onto an image of its own preferred size, which the next
				// assertion confirms is 40 by 20.
				BufferedImage im = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
				v.svpPane.paint(im.getGraphics());
				return im;
			});
			assertEquals(new java.awt.Dimension(40, 20), v.svpPane.getPreferredSize());
			// With x0 at 3, and has() starting at row 3, the crosshair lines on row 0 and column 0
			// are skipped, so only label pixels in the two crosshair colours count.
			assertTrue(has(svp, OCT_Viewer.orangeCross, 3) && has(svp, OCT_Viewer.blueCross, 3));
			// A load that ends before its first state event reaches the event thread asks once.
			OCTVolume before = v.octVol;
			click(v.menuBar.openVid);
			// The queued task blocks the event thread until the import worker is done. The load
			// therefore ends before any of its state events are handled.
			choose(new File(tmp.getRoot(), "vol.oct"), null, () -> SwingUtilities.invokeLater(() -> {
				while (!v.vidImpWorker.isDone())
					Thread.onSpinWait();
			}));
			// The single confirmation dialog is answered with Yes.
			answer(JOptionPane.YES_OPTION);
			idle();
			// No JOptionPane may still be showing. A second question from the same load would fail
			// here.
			assertFalse(onEdt(() -> Arrays.stream(Window.getWindows())
					.anyMatch(w -> w.isShowing() && !find(w, JOptionPane.class).isEmpty())));
			assertTrue(v.octVol != before);
			waitFor(() -> (v.octVol.getFrame(2).getRGB(5, 2) & 0xFF) == 255);
		} finally {
			close(v);
		}
	}

	/** Whether the colour is in the image right of column x0 and below row 2, away from the lines. */
	private static boolean has(BufferedImage im, java.awt.Color c, int x0) {
		for (int x = x0; x < im.getWidth(); x++)
			for (int y = 3; y < im.getHeight(); y++)
				if ((im.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF))
					return true;
		return false;
	}

	@Test
	public void savesTheVolumeAsAviThatOpensFrameForFrameAndAsMarkedTif() throws Exception {
		// The six frames get distinct shifts, so a frame saved in the wrong place would show at
		// the wrong rows in the later comparison.
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 1, 2, 3, 4, 5)), false);
		File avi = new File(tmp.getRoot(), "saved.avi"), tif = new File(tmp.getRoot(), "marked.tif");
		try {
			click(v.menuBar.saveOCT);
			// The name is given without an extension. The chosen type "AVI" yields the "saved.avi"
			// that is reopened below.
			choose(new File(tmp.getRoot(), "saved"), "AVI");
			// The AVI export has to finish before the TIF save starts from the same menu item.
			waitFor(() -> onEdt(() -> v.vidExpWorker != null && v.vidExpWorker.isDone()));
			click(v.menuBar.saveOCT);
			choose(new File(tmp.getRoot(), "marked"), "TIF");
			// The TIF save counts as finished once the file has content and the viewer has
			// recorded the temporary folder as its current path.
			waitFor(() -> onEdt(() -> tif.length() > 0 && v.currentPath.equals(tmp.getRoot())));
			idle();
		} finally {
			close(v);
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(tif)) {
			// ImageIO picks the first reader that accepts the stream. getNumImages(true) scans the
			// whole file, so the count covers every page.
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			assertEquals(N, reader.getNumImages(true));
			assertEquals(W, reader.getWidth(0));
		}
		OCT_Viewer again = open(avi, false);
		try {
			for (int i = 0; i < N; i++)
				for (int y = 0; y < H; y += 3)
					assertNear(v.octVol.getFrame(i).getRaster().getSample(80, y, 0),
							again.octVol.getFrame(i).getRaster().getSample(80, y, 0), 3);
		} finally {
			close(again);
		}
	}

	@Test
	public void savesTheSvpAndTheFrameAsPngTifSvgAndPdf() throws Exception {
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 0, 0, 0, 0)), false);
		try {
			// Each pair is the type name offered by the save chooser and the extension the written
			// file gets.
			String[][] kinds = { { "PNG", "png" }, { "TIF", "tif" }, { "SVG", "svg" }, { "PDF", "pdf" } };
			for (String[] kind : kinds) {
				click(v.menuBar.saveSVP);
				choose(new File(tmp.getRoot(), "svp"), kind[0]);
				click(v.menuBar.saveOCTFrame);
				choose(new File(tmp.getRoot(), "frame"), kind[0]);
				File svp = new File(tmp.getRoot(), "svp." + kind[1]), frame = new File(tmp.getRoot(), "frame." + kind[1]);
				// Both files of this kind must have content before the next kind reuses the same
				// base names.
				waitFor(() -> svp.length() > 0 && frame.length() > 0);
				idle();
			}
			int svpWidth = onEdt(() -> v.svpPane.getWidth());
			// Raster exports take the size of the on-screen pane, not of the volume.
			assertEquals(svpWidth, ImageIO.read(new File(tmp.getRoot(), "svp.png")).getWidth());
			assertEquals(svpWidth, ImageIO.read(new File(tmp.getRoot(), "svp.tif")).getWidth());
			assertEquals(onEdt(() -> v.expPane.getWidth()).intValue(),
					ImageIO.read(new File(tmp.getRoot(), "frame.png")).getWidth());
			// The point markers of the active contour are radial gradients.
			String svg = new String(Files.readAllBytes(new File(tmp.getRoot(), "frame.svg").toPath()));
			assertTrue(svg.contains("<radialGradient"));
			assertTrue(svg.contains("url(#gradient"));
			byte[] pdf = Files.readAllBytes(new File(tmp.getRoot(), "frame.pdf").toPath());
			assertTrue(new String(pdf, 0, 5).equals("%PDF-"));
			// The temporary SVG behind each PDF is closed once it is written.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().contains("graphic-"));
		} finally {
			close(v);
		}
	}

	@Test
	public void savesAProjectFolderWithTheVolumeAndOneCsvAContour() throws Exception {
		OCT_Viewer v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 0, 0, 0, 0)), false);
		File dir = new File(tmp.getRoot(), "proj");
		try {
			click(v.menuBar.newContour);
			// The opened volume already holds the start contour, so the new contour makes the
			// count 2.
			waitFor(() -> onEdt(() -> v.contours.size() == 2));
			click(v.menuBar.saveProject);
			// A folder is chosen with no type. The project is written into that folder, under the
			// folder's name.
			choose(dir, null);
			waitFor(() -> onEdt(() -> v.vidExpWorker != null && v.vidExpWorker.isDone()));
		} finally {
			close(v);
		}
		assertTrue(new File(dir, "proj.avi").length() > 0);
		// Each CSV name is the folder name followed directly by the contour name, with no
		// separator between them.
		assertTrue(new File(dir, "projStart Contour.csv").length() > 0);
		assertTrue(new File(dir, "projNew Contour.csv").length() > 0);
	}
}

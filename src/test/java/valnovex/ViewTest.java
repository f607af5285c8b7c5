/*
 * Tests navigation and display in the viewer: keys, the wheel and clicks move the frame and the
 * crosshair, View menu items toggle overlays and labels, the vertical slice window, and display
 * lines that crop and resample the volume and its contours. A six-frame AVI with unshifted layers
 * is opened before each test and closed after it. key() hands a key press straight to the viewer's
 * own dispatcher on the event thread.
 */
package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private OCT_Viewer v;

	@Before
	public void openVolume() throws Exception {
		v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 0, 0, 0, 0)), false);
	}

	@After
	public void closeViewer() throws Exception {
		close(v);
	}

	private void key(int code, int modifiers) throws Exception {
		onEdt(() -> v.new CKeyEventDispatcher().dispatchKeyEvent(new KeyEvent(v.viewFrame, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	public void keysWheelAndClicksMoveThroughFramesAndColumns() throws Exception {
		// A wheel step of -1 on frame 0 does not wrap; the frame stays 0.
		wheel(v.svpPane, 50, 50, 0, -1);
		assertEquals(0, onEdt(() -> v.expPane.frameInd).intValue());
		key(KeyEvent.VK_DOWN, 0);
		assertEquals(1, v.octVol.getCurrentInd());
		key(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
		// Ctrl+Down jumps to the last frame, N - 1.
		assertEquals(N - 1, v.octVol.getCurrentInd());
		key(KeyEvent.VK_UP, 0);
		assertEquals(N - 2, v.octVol.getCurrentInd());
		key(KeyEvent.VK_RIGHT, 0);
		key(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
		// Starting from column 0, Right gives 1 and Ctrl+Right adds 10, giving 11.
		assertEquals(11, v.svpPane.getCrosshair().x);
		key(KeyEvent.VK_LEFT, 0);
		// Left brings the crosshair back to 10, and the explorer's vertical line follows it.
		assertEquals(10, onEdt(() -> v.expPane.vertlineX).intValue());

		wheel(v.svpPane, 50, 50, 0, -1);
		// The wheel steps back one frame, from N - 2 to N - 3.
		assertEquals(N - 3, v.octVol.getCurrentInd());
		// A click on the SVP picks the B-scan of its row: rows are 160 / 6 pixels high.
		mouse(v.svpPane, MouseEvent.MOUSE_CLICKED, 70, 60, 0, MouseEvent.BUTTON1);
		// Row 60 divided by 26.67 is 2.25, so B-scan 2 is picked.
		assertEquals(2, v.octVol.getCurrentInd());
		assertEquals(new Point(70, 60), v.svpPane.getCrosshair());
		assertEquals(70, onEdt(() -> v.expPane.vertlineX).intValue());
	}

	@Test
	public void viewMenuTogglesCrosshairPointsCurvesAndLabels() throws Exception {
		onEdt(() -> {
			v.menuBar.viewCross.doClick();
			v.menuBar.drawPoints.doClick();
			v.menuBar.drawCurves.doClick();
			return null;
		});
		assertFalse(v.expPane.showcross);
		assertFalse(v.svpPane.showcross);
		assertFalse(v.expPane.drawPoints());
		assertFalse(v.expPane.showOtherSegments);
		onEdt(() -> {
			v.menuBar.showLabels.doClick();
			return null;
		});
		assertEquals(W + OCT_Viewer.OCT_LABEL_WIDTH, onEdt(() -> v.expPane.getPreferredSize().width).intValue());
	}

	@Test
	public void verticalSliceShowsTheCrosshairColumnOfEveryBScan() throws Exception {
		// File frame 0, volume frame N-1, has its marker at column 10.
		mouse(v.svpPane, MouseEvent.MOUSE_CLICKED, 10, 150, 0, MouseEvent.BUTTON1);
		onEdt(() -> {
			v.menuBar.showVertical.doClick();
			return null;
		});
		assertTrue(onEdt(() -> v.vertFrame.isShowing()));
		BufferedImage slice = onEdt(() -> (BufferedImage) ((ImageIcon) find(v.vertFrame, JLabel.class).get(0).getIcon()).getImage());
		assertEquals(W, slice.getWidth());
		// The slice is split into N strips of W / N columns, strip i showing column 10 of B-scan
		// i.
		int strip = W / N;
		for (int i = 0; i < N - 1; i++)
			assertNear(15, slice.getRGB(i * strip + strip / 2, 5) & 0xFF, 3);
		// Only the last strip, volume frame N - 1, shows the white marker.
		assertEquals(0xFFFFFF, slice.getRGB((N - 1) * W / N + 10, 5) & 0xFFFFFF);
		assertNear(LEVELS[3], v.octVol.getFrame(0).getRaster().getSample(10, LAYERS[3], 0), 3);
	}

	@Test
	public void displayLinesCropAndResampleTheVolumeAndItsContours() throws Exception {
		// The contour is flat at row 60 on every slice.
		svpContour c = loadContour(v, writeCsv(tmp.newFile("c.csv"), N, 10, 0, new int[][] { { 0, 60 }, { 80, 60 }, { 160, 60 } }));
		onEdt(() -> {
			v.menuBar.dispLines.doClick();
			return null;
		});
		assertTrue(onEdt(() -> v.dispPane.isShowing()));
		// Drag the top line from row 0 to row 20, then ask for 80 columns.
		mouse(v.dispPane, MouseEvent.MOUSE_PRESSED, 80, 0, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(v.dispPane, MouseEvent.MOUSE_DRAGGED, 80, 20, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(v.dispPane, MouseEvent.MOUSE_RELEASED, 80, 20, 0, MouseEvent.BUTTON1);
		List<JTextField> fields = onEdt(() -> find(v.dispPane, JTextField.class));
		// Field 1 shows 100 rows once the top line has moved to row 20.
		assertEquals("100", onEdt(() -> fields.get(1).getText()));
		// An odd change of the display line count moves the lines apart by exactly that count.
		for (int lines : new int[] { 81, 100 }) {
			onEdt(() -> {
				fields.get(2).setText(String.valueOf(lines));
				fields.get(2).postActionEvent();
				return null;
			});
			assertEquals(lines, onEdt(() -> v.dispPane.getCrop().height - v.dispPane.getCrop().y).intValue());
		}
		// Changing the line count leaves the top line at row 20.
		assertEquals(20, v.dispPane.getCrop().y);
		onEdt(() -> {
			fields.get(0).setText("80");
			v.dispPane.getFinishButton().doClick();
			return null;
		});
		waitFor(() -> onEdt(() -> v.octVol.getOCTWidth() == 80 && v.progBar.getParent() == null && v.expPane.isShowing()));
		for (int i = 0; i < N; i++) {
			BufferedImage f = v.octVol.getFrame(i);
			assertEquals(100, f.getHeight());
			// After cropping 20 rows off the top, the layer rises by 20. Column 40 of the
			// 80-column result is compared with the brightest-row offset of 2 added back.
			assertNear(LAYERS[3] - 20, ToolsTest.brightestRow(f, 40) + 2, 1);
			// Contour point 40 becomes (40, 40): row 60 less the 20 cropped rows, re-indexed to
			// the 80-column width.
			assertEquals(new Point(40, 40), c.getCurve(i).getTreePoints().get(40));
		}
	}
}

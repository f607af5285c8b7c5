/*
 * Tests automatic segmentation of the four base layers and the custom contour pane on a six-frame
 * AVI that is opened before each test and closed after it. The file frames are shifted 0, 0, 1, 1,
 * 2, 2 rows, and because the volume reverses frame order, volume frames 0 and 1 carry shift 2. The
 * helpers read contour state on the event thread. waitForSegmentation polls until each frame of a
 * range of contours has more than three points, segmentation has stopped and the progress bar is
 * detached.
 */
package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wellaLia.CustomPane;

public class SegmentationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private OCT_Viewer v;
	private File avi;

	@Before
	public void openVolume() throws Exception {
		avi = writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 1, 1, 2, 2));
		v = open(avi, false);
	}

	@After
	public void closeViewer() throws Exception {
		close(v);
	}

	private int y(int contour, int frame) throws Exception {
		// The row of the given contour's curve at column 80 on the given frame.
		return onEdt(() -> v.contours.get(contour).getCurve(frame).getCurveY()[80]);
	}

	private boolean segmented(int contour, int frame) throws Exception {
		// The contour count is checked first, so a contour not yet created gives false instead of
		// an exception. A curve with only 3 points has not been segmented; the single-frame test
		// shows an untouched frame keeps exactly 3.
		return onEdt(() -> v.contours.size() > contour && v.contours.get(contour).getCurve(frame).getPointCollection().size() > 3);
	}

	private void waitForSegmentation(int firstContour, int lastContour) throws Exception {
		waitFor(() -> {
			for (int c = firstContour; c <= lastContour; c++)
				for (int i = 0; i < N; i++)
					if (!segmented(c, i))
						return false;
			// Points on every frame are not enough: the run must also have cleared its flag and
			// removed the progress bar before assertions start.
			return onEdt(() -> !v.segmentInProgress && v.progBar.getParent() == null);
		});
	}

	/** The four base layers lie in order, the surface and the RPE near the synthetic layers. */
	private void assertBaseLayers(int frame) throws Exception {
		// The shift is 2 for volume frames 0 and 1 (file frames 5 and 4), 1 for frames 2 and 3,
		// and 0 for frames 4 and 5.
		int shift = frame < 2 ? 2 : frame < 4 ? 1 : 0;
		assertNear(LAYERS[0] + shift, y(0, frame), 4);
		assertTrue(y(0, frame) < y(1, frame) && y(1, frame) < y(2, frame) && y(2, frame) < y(3, frame));
		// The RPE gets a tolerance of 8 rows, twice that of the surface.
		assertNear(LAYERS[3] + shift, y(3, frame), 8);
	}

	private void startBasicSegmentation() throws Exception {
		click(v.menuBar.createContours);
		waitFor(() -> onEdt(() -> v.cfgFrame != null && v.cfgFrame.isShowing()));
	}

	@Test
	public void basicSegmentationOfASingleFrameFindsTheFourLayers() throws Exception {
		startBasicSegmentation();
		List<JComboBox> boxes = onEdt(() -> find(v.cfgPane, JComboBox.class));
		assertEquals("Number of points, deviation and Reg. Power", 3, boxes.size());
		onEdt(() -> {
			// Box 2 is the regression power. Setting it to 3 is confirmed through getRegDegree.
			boxes.get(2).setSelectedItem(3);
			find(v.cfgPane, JCheckBox.class).get(0).doClick(); // Single Frame
			return null;
		});
		assertEquals(3, v.cfgPane.getRegDegree());
		click(v.cfgPane.getStartButton());
		// In single-frame mode only frame 0 is segmented, so the wait checks only contour 3 on
		// frame 0.
		waitFor(() -> segmented(3, 0) && onEdt(() -> !v.segmentInProgress));
		assertEquals(4, onEdt(() -> v.contours.size()).intValue());
		assertEquals("Surface", v.contours.get(0).getName());
		assertEquals("RPE-Choroid", v.contours.get(3).getName());
		assertBaseLayers(0);
		// Frame 1 was outside the single-frame run and keeps its 3 starting points.
		assertEquals(3, onEdt(() -> v.contours.get(0).getCurve(1).getPointCollection().size()).intValue());
	}

	@Test
	public void basicSegmentationSpreadsFromTheSeedOverTheRange() throws Exception {
		startBasicSegmentation();
		onEdt(() -> {
			// Without single-frame mode, segmentation starts at seed frame 2 and must cover all
			// six frames of the four contours.
			v.cfgPane.setSeedIndex(2);
			return null;
		});
		click(v.cfgPane.getStartButton());
		waitForSegmentation(0, 3);
		for (int i = 0; i < N; i++)
			assertBaseLayers(i);
	}

	/** The buttons of the container that carry the text. */
	private static List<JButton> buttons(java.awt.Container c, String text) throws Exception {
		return onEdt(() -> {
			List<JButton> found = new java.util.ArrayList<>();
			// The text must match exactly, so "Start" does not pick up a button whose label only
			// contains that word.
			for (JButton b : find(c, JButton.class))
				if (b.getText().equals(text))
					found.add(b);
			return found;
		});
	}

	@Test
	public void customSegmentationWithPreviewAndPresetsFindsANewContourBetweenTwoAfterASecondVolumeWasOpened() throws Exception {
		// A custom pane built for the first volume...
		click(v.menuBar.customContour);
		waitFor(() -> onEdt(() -> v.customFrame != null && v.customFrame.isShowing()));
		onEdt(() -> {
			// The custom frame is disposed before the second volume opens, so the reopening below
			// must build on the retained pane.
			v.customFrame.dispose();
			return null;
		});
		// ...is reused for the second one.
		openIn(v, avi, false);
		startBasicSegmentation();
		click(v.cfgPane.getStartButton());
		waitForSegmentation(0, 3);

		click(v.menuBar.customContour);
		waitFor(() -> onEdt(() -> v.customFrame != null && v.customFrame.isShowing()));
		CustomPane pane = onEdt(() -> find(v.customFrame, CustomPane.class).get(0));
		List<JButton> starts = buttons(pane, "Start");
		assertEquals(1, starts.size());
		// The custom pane shows the same Start button object that belongs to the configuration
		// pane.
		assertSame(v.cfgPane.getStartButton(), starts.get(0));

		List<JComboBox> boxes = onEdt(() -> find(pane, JComboBox.class));
		onEdt(() -> {
			boxes.get(1).setSelectedItem("NFL-GCL"); // upper bound
			boxes.get(2).setSelectedItem("IS-OS"); // lower bound
			return null;
		});
		// A preset saved with these bounds brings them back after they were changed.
		File preset = new File(tmp.getRoot(), "bounds.ser");
		click(buttons(pane, "Save Settings...").get(0));
		choose(preset, null);
		// The settings are saved once the preset file has content.
		waitFor(() -> preset.length() > 0);
		onEdt(() -> {
			boxes.get(1).setSelectedItem("Surface");
			return null;
		});
		click(buttons(pane, "Load Settings...").get(0));
		choose(preset, null);
		// Loading is finished once the upper bound box shows "NFL-GCL" again.
		waitFor(() -> onEdt(() -> boxes.get(1).getSelectedItem().equals("NFL-GCL")));

		// Preview shows the segmentation of the current frame and changes no contour.
		onEdt(() -> {
			pane.getPreviewButton().doClick();
			return null;
		});
		assertTrue(onEdt(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && "Segment Image Preview".equals(f.getTitle()))
					return true;
			return false;
		}));
		// The preview opens its own window and adds no contour: the count stays at the four base
		// layers.
		assertEquals(4, onEdt(() -> v.contours.size()).intValue());

		click(starts.get(0));
		// The new contour is named "Middle" in the name prompt and becomes index 4.
		answer("Middle");
		waitForSegmentation(4, 4);
		assertEquals("Middle", v.contours.get(4).getName());
		for (int i = 0; i < N; i++)
			assertTrue(y(1, i) < y(4, i) && y(4, i) < y(2, i));

		// The bounds are found by their whole name: a name inside another contour's name does not
		// select that contour when the pane opens again.
		onEdt(() -> {
			v.contours.get(1).setName("NFL-GCL outer");
			v.contours.get(0).setName("NFL-GCL");
			return null;
		});
		reopenCustomPane();
		assertEquals(0, onEdt(() -> boxes.get(1).getSelectedIndex()).intValue());
	}

	private void reopenCustomPane() throws Exception {
		javax.swing.JFrame before = onEdt(() -> v.customFrame);
		click(v.menuBar.customContour);
		// A fresh frame is built each time the pane opens, so the wait compares frame identity.
		waitFor(() -> onEdt(() -> v.customFrame != before && v.customFrame.isShowing()));
	}

	@Test
	public void customBoundsStayInsideANarrowerVolume() throws Exception {
		click(v.menuBar.customContour);
		waitFor(() -> onEdt(() -> v.customFrame != null && v.customFrame.isShowing()));
		CustomPane pane = onEdt(() -> find(v.customFrame, CustomPane.class).get(0));
		// On the first volume, the right bound is the last column, W - 1.
		assertEquals(W - 1, pane.getRightBound());
		openIn(v, writeOct(tmp.newFile("narrow.oct"), new int[2][40][30], 1.0, 1.0), false);
		reopenCustomPane();
		// The pane object fetched before the switch now reports 39, the last column of the
		// 40-column volume.
		assertEquals(39, pane.getRightBound());
	}
}

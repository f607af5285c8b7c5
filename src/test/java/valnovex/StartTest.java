/*
 * Tests start-up and help. The first test runs the program's main method and checks that it writes
 * a colours file with ten expected keys and opens both viewer windows. It puts back any colours
 * file already present and detaches the new viewer from the shared display line pane. The second
 * test builds a bare viewer and reads the help text through its menu item.
 */
package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class StartTest {

	/**
	 * Returns the first showing frame whose title matches exactly, or null.
	 */
	private static Frame shown(String title) throws Exception {
		return onEdt(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && title.equals(f.getTitle()))
					return f;
			return null;
		});
	}

	@Test
	public void startWritesTheColoursAndOpensBothWindowsWithTheirMenus() throws Exception {
		// A colours file already in the working folder is set aside, so the start writes a new one.
		File file = new File("colors.properties"), kept = new File("colors.properties.kept");
		// renameTo returns false when there is no file, and in that case nothing is put back
		// afterwards.
		boolean existed = file.renameTo(kept);
		Properties colours = new Properties();
		javax.swing.JButton finish = DisplayLinePane.getInstance().getFinishButton();
		// The Finish button's listeners are recorded before start-up, so any listener added by the
		// started viewer can be told apart and removed.
		java.util.List<java.awt.event.ActionListener> others = java.util.Arrays.asList(finish.getActionListeners());
		try {
			ValnoVex.main(new String[0]);
			waitFor(() -> shown("Sum Volume Projection Viewer") != null && shown("OCT Volume Viewer") != null);
			// The started viewer is unhooked from the display line pane that all viewers share.
			for (java.awt.event.ActionListener l : finish.getActionListeners())
				if (!others.contains(l))
					finish.removeActionListener(l);
			// The colours are read only after both windows are showing.
			try (FileInputStream in = new FileInputStream(file)) {
				colours.load(in);
			}
		} finally {
			if (existed)
				kept.renameTo(file);
		}
		for (String key : new String[] { "crosshairy", "crosshairx", "points", "contourdefault", "segmentA",
				"segmentB", "segmentC", "segmentD", "heatmap-high", "heatmap-low" })
			assertTrue(key, colours.getProperty(key).startsWith("#"));
		javax.swing.JFrame svp = (javax.swing.JFrame) shown("Sum Volume Projection Viewer");
		assertEquals(7, onEdt(() -> svp.getJMenuBar().getMenuCount()).intValue());
		onEdt(() -> {
			// The started viewer has no handle here to close, so every window is disposed instead.
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.dispose();
			return null;
		});
	}

	@Test
	public void helpOpensThePanelThatListsTheControls() throws Exception {
		OCT_Viewer v = new OCT_Viewer();
		try {
			// The menu bar is built after the constructor returns, so the test waits for it before
			// clicking Help.
			waitFor(() -> onEdt(() -> v.menuBar != null));
			onEdt(() -> {
				v.menuBar.help.doClick();
				return null;
			});
			Frame help = shown("Help");
			HelpPanel panel = find(help, HelpPanel.class).get(0);
			String text = find(panel, javax.swing.JTextArea.class).get(0).getText();
			assertTrue(text.contains("Ctrl+click: add a point"));
			assertTrue(text.contains("Undo (Ctrl+Z)"));
		} finally {
			close(v);
		}
	}
}

/*
 * Builds a help panel whose only content is a read-only text area listing the program's keys,
 * mouse actions per window and menu contents. The text is fixed in this constructor and is not
 * derived from the actual key, mouse or menu handlers, so it has to be edited by hand whenever a
 * control changes.
 */
package valnovex;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Lists the program's controls.
 */
public class HelpPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public HelpPanel() {
		super(new BorderLayout());
		// The lines are joined with newline characters, so each string shows as one row; the empty
		// strings become blank rows that separate the sections.
		JTextArea text = new JTextArea(String.join("\n",
				"Keys",
				"  Up / Down: previous / next B-scan (with Ctrl: 10 B-scans)",
				"  Left / Right: move the crosshair one column (with Ctrl: 10 columns)",
				"  Esc: leave the smoothing tool",
				"",
				"Sum Volume Projection window",
				"  Click or drag: move the crosshair and show that B-scan",
				"  Wheel: previous / next B-scan",
				"  Drag the red borders: set the range of a segmentation",
				"  With a smoothing tool on: drag a region to smooth the active contour in it",
				"",
				"OCT Volume window",
				"  Click: move the vertical line",
				"  Click on a curve: make its contour active; right-click: that contour's menu",
				"  Ctrl+click: add a point; Ctrl+right-click: remove a point",
				"  Drag a point: move it",
				"  Wheel: shift the curve up or down (with Ctrl: 10 pixels)",
				"  Edit > Global applies point and shift edits to every B-scan",
				"",
				"Menus",
				"  File: open .avi and .oct volumes, save the project, the volume and images",
				"  Edit: Undo (Ctrl+Z), Modifiable (Ctrl+L), Global (Ctrl+G), Thickness (Ctrl+T)",
				"  Contours: load or create contours; select, rename, colour, show, copy, delete, save",
				"  Tools: align the volume, segmentation, image processing, smoothing tools",
				"  Analysis: thickness between two contours, SVP between two contours",
				"  View: crosshair, points, curves, vertical slices, contour labels, display lines"));
		// Read-only, so the user can select and copy the text but cannot change the shown help.
		text.setEditable(false);
		add(text, BorderLayout.CENTER);
	}
}

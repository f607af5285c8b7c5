/*
 * Drives the contour features of the viewer through real mouse events and menu items. Before each
 * test it opens a six-frame volume and loads a CSV contour with N slices, thickness 10 and step 1.
 * It also clears the undo history, which is shared across the whole program, so the counts of
 * undos and the enabled state of Undo depend only on the current test. The tests cover CSV round
 * trips, the per-contour menu, point and wheel edits with their undo grouping, and the Modifiable,
 * Global and Thickness settings.
 */
package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContourTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private OCT_Viewer v;
	/**
	 * The contour loaded from layer.csv. It is the second in v.contours and its menu is
	 * contourMenuList index 1, because opening a volume leaves exactly one contour, which is at
	 * index 0.
	 */
	private svpContour loaded;

	@Before
	public void openWithAContour() throws Exception {
		v = open(writeAvi(tmp.newFile("vol.avi"), frames(0, 0, 0, 0, 0, 0)), false);
		// Slice i holds (0, 60+i), (80, 60+i) and (160, 60+i); for example, slice 3 has its middle
		// point at (80, 63).
		loaded = loadContour(v, writeCsv(tmp.newFile("layer.csv"), N, 10, 1, new int[][] { { 0, 60 }, { 80, 60 }, { 160, 60 } }));
		// The undo history is one for the whole program; edits of earlier tests are dropped.
		onEdt(() -> {
			UserActionStack.getInstance().clearAll();
			return null;
		});
	}

	@After
	public void closeViewer() throws Exception {
		close(v);
	}

	private List<Point> points(svpContour c, int slice) throws Exception {
		// The list is copied on the event thread, so comparisons see a snapshot and not a live
		// view.
		return onEdt(() -> new ArrayList<>(c.getCurve(slice).getPointCollection()));
	}

	private Point at(svpContour c, int slice, int x) throws Exception {
		// Looks up the point stored under that x; null means the curve has no point at that
		// column.
		return onEdt(() -> c.getCurve(slice).getTreePoints().get(x));
	}

	private void undo() throws Exception {
		onEdt(() -> {
			// doClick runs synchronously on the event thread, so the undo has finished when this
			// returns; Undo opens no dialog, so queuing is not needed.
			v.menuBar.undo.doClick();
			return null;
		});
	}

	@Test
	public void loadsAContourCsvWithItsSlicesAndSavesItBackTheSame() throws Exception {
		// The contour's name is the CSV file name without its extension.
		assertEquals("layer", loaded.getName());
		assertSame(loaded, onEdt(() -> v.expPane.getContour()));
		for (int i = 0; i < N; i++) {
			assertEquals(new Point(80, 60 + i), at(loaded, i, 80));
			assertEquals(3, points(loaded, i).size());
			// The thickness comes from each slice's header line and is kept for every slice.
			assertEquals(10, loaded.getCurve(i).getThickness());
		}
		click(onEdt(() -> v.menuBar.contourMenuList.get(1).getMntmSave()));
		File saved = new File(tmp.getRoot(), "saved.csv");
		// The name is chosen without an extension, while the wait is for saved.csv, so saving
		// appends ".csv". The length check waits for the save, which finishes after the chooser
		// closes.
		choose(new File(tmp.getRoot(), "saved"), null);
		waitFor(() -> saved.length() > 0);
		svpContour again = loadContour(v, saved);
		for (int i = 0; i < N; i++) {
			// Reloading the saved file gives the same points for each slice, so save and load are
			// inverses of each other.
			assertEquals(points(loaded, i), points(again, i));
			assertEquals(10, again.getCurve(i).getThickness());
		}
	}

	@Test
	public void eachContourMenuSelectsRenamesColoursHidesCopiesAndDeletes() throws Exception {
		click(v.menuBar.newContour);
		// New Contour appends a third contour, named "New Contour", which the next lines expect to
		// be at index 2.
		waitFor(() -> onEdt(() -> v.contours.size() == 3));
		svpContour created = onEdt(() -> v.contours.get(2));
		assertEquals("New Contour", created.getName());
		onEdt(() -> {
			// Selecting from the layer's menu makes it the active contour again after the new one
			// was added.
			v.menuBar.contourMenuList.get(1).getMntmSelect().doClick();
			return null;
		});
		assertSame(loaded, onEdt(() -> v.expPane.getContour()));

		click(onEdt(() -> v.menuBar.contourMenuList.get(2).getMntmRename()));
		answer("Inner");
		// A rename opens an input dialog; the menu's text is updated to the new name, and so is
		// the contour's.
		waitFor(() -> onEdt(() -> v.menuBar.contourMenuList.get(2).getText().equals("Inner")));
		assertEquals("Inner", created.getName());

		onEdt(() -> {
			v.menuBar.contourMenuList.get(2).getChckbxmntmVisible().doClick();
			return null;
		});
		assertFalse(created.isVisible());

		click(onEdt(() -> v.menuBar.contourMenuList.get(2).getMntmChooseColor()));
		JColorChooser chooser = frameWith(JColorChooser.class);
		onEdt(() -> {
			// Setting the chooser's colour changes the contour's colour at once, without a confirm
			// button.
			chooser.setColor(Color.MAGENTA);
			return null;
		});
		assertEquals(Color.MAGENTA, created.getColor());

		onEdt(() -> {
			// Item 4 of a contour's menu is Copy. The copy is appended as "Copy of " plus the name
			// and has equal points.
			v.menuBar.contourMenuList.get(1).getItem(4).doClick(); // Copy
			return null;
		});
		assertEquals(4, onEdt(() -> v.contours.size()).intValue());
		svpContour copy = onEdt(() -> v.contours.get(3));
		assertEquals("Copy of layer", copy.getName());
		assertEquals(points(loaded, 2), points(copy, 2));

		click(onEdt(() -> v.menuBar.contourMenuList.get(1).getMntmDelete()));
		answer(JOptionPane.YES_OPTION);
		// Delete asks for confirmation; after YES the layer is removed and the active contour
		// falls back to the first one.
		waitFor(() -> onEdt(() -> v.contours.size() == 3));
		assertFalse(onEdt(() -> v.contours.contains(loaded)));
		assertSame(onEdt(() -> v.contours.get(0)), onEdt(() -> v.expPane.getContour()));
	}

	@Test
	public void mouseEditsOfTheActiveContourAreUndone() throws Exception {
		int ctrl = InputEvent.CTRL_DOWN_MASK;
		// Ctrl+click adds a point, Undo takes it away.
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 40, 30, ctrl, MouseEvent.BUTTON1);
		// With Global off, Ctrl+click adds the point only to the shown B-scan, slice 0, and slice
		// 1 stays without it.
		assertEquals(new Point(40, 30), at(loaded, 0, 40));
		assertNull(at(loaded, 1, 40));
		undo();
		assertNull(at(loaded, 0, 40));

		// Dragging a point moves it; Undo puts it back.
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 40, 30, ctrl, MouseEvent.BUTTON1);
		mouse(v.expPane, MouseEvent.MOUSE_PRESSED, 40, 30, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(v.expPane, MouseEvent.MOUSE_DRAGGED, 50, 35, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		// Points are keyed by x, so after the drag from x 40 to x 50 the entry at 40 is gone and
		// the point is stored at 50.
		mouse(v.expPane, MouseEvent.MOUSE_RELEASED, 50, 35, 0, MouseEvent.BUTTON1);
		assertEquals(new Point(50, 35), at(loaded, 0, 50));
		assertNull(at(loaded, 0, 40));
		undo();
		assertEquals(new Point(40, 30), at(loaded, 0, 40));
		assertNull(at(loaded, 0, 50));
		// A press on a point released without a drag lets it go: a later drag moves the crosshair.
		mouse(v.expPane, MouseEvent.MOUSE_PRESSED, 80, 60, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(v.expPane, MouseEvent.MOUSE_RELEASED, 80, 60, 0, MouseEvent.BUTTON1);
		mouse(v.expPane, MouseEvent.MOUSE_DRAGGED, 100, 90, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		assertEquals(new Point(80, 60), at(loaded, 0, 80));
		assertEquals(100, onEdt(() -> v.expPane.vertlineX).intValue());

		// Ctrl+right-click removes a point; Undo brings it back.
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 81, 61, ctrl, MouseEvent.BUTTON3);
		assertNull(at(loaded, 0, 80));
		undo();
		assertEquals(new Point(80, 60), at(loaded, 0, 80));
		// Undo restores only the removed point; the point re-added at (40, 30) remains.
		assertEquals(new Point(40, 30), at(loaded, 0, 40));

		// The wheel shifts the slice's curve; with Ctrl by ten.
		wheel(v.expPane, 80, 60, 0, 1);
		assertEquals(61, at(loaded, 0, 80).y);
		// Ctrl makes one wheel step shift by 10, from 61 to 71. Slice 1 stays at its loaded 61
		// (60+1) because Global is off.
		wheel(v.expPane, 80, 60, ctrl, 1);
		assertEquals(71, at(loaded, 0, 80).y);
		assertEquals(61, at(loaded, 1, 80).y);
		// Both wheel shifts of the same curve are undone as one step, straight back to 60.
		undo();
		assertEquals(60, at(loaded, 0, 80).y);

		// With Edit > Global the wheel shifts every slice, and one Undo shifts them all back once.
		onEdt(() -> {
			v.menuBar.global.doClick();
			return null;
		});
		wheel(v.expPane, 80, 60, 0, 1);
		// With Global on, each slice i moves from 60+i to 61+i, and one undo restores every slice.
		for (int i = 0; i < N; i++)
			assertEquals(61 + i, at(loaded, i, 80).y);
		undo();
		for (int i = 0; i < N; i++)
			assertEquals(60 + i, at(loaded, i, 80).y);
		// Global point edits reach every slice too.
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 120, 40, ctrl, MouseEvent.BUTTON1);
		for (int i = 0; i < N; i++)
			assertEquals(new Point(120, 40), at(loaded, i, 120));
		// A global point lands on slices that already hold one at its x; such a slice keeps its
		// count, so removals still stop at three points.
		onEdt(() -> {
			// On a fresh curve, adding and then removing a point at x 80 must leave exactly three
			// points.
			svpCurve c = new svpCurve(W, H, 10);
			c.addPoint(new Point(80, 50));
			c.removePoint(80);
			assertEquals(3, c.getPointCollection().size());
			return null;
		});
	}

	@Test
	public void undoTakesBackEditsOfNearbyPointsOrOfOneCurveTogetherUntilAClickOnTheSvp() throws Exception {
		int ctrl = InputEvent.CTRL_DOWN_MASK;
		// An add, a removal one pixel away and another add close by form one group: a single undo
		// restores the three loaded points, and Undo is then disabled because the history is
		// empty.
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 40, 30, ctrl, MouseEvent.BUTTON1);
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 41, 31, ctrl, MouseEvent.BUTTON3);
		mouse(v.expPane, MouseEvent.MOUSE_CLICKED, 42, 32, ctrl, MouseEvent.BUTTON1);
		undo();
		assertEquals(3, points(loaded, 0).size());
		assertFalse(onEdt(() -> v.menuBar.undo.isEnabled()));

		wheel(v.expPane, 80, 60, 0, 1);
		// A click on the SVP closes the current group, so the wheel shifts before and after it are
		// undone one at a time: 62, then 61, then 60.
		mouse(v.svpPane, MouseEvent.MOUSE_CLICKED, 80, 2, 0, MouseEvent.BUTTON1);
		assertEquals(0, v.octVol.getCurrentInd());
		wheel(v.expPane, 80, 60, 0, 1);
		assertEquals(62, at(loaded, 0, 80).y);
		undo();
		assertEquals(61, at(loaded, 0, 80).y);
		undo();
		assertEquals(60, at(loaded, 0, 80).y);
		assertFalse(onEdt(() -> v.menuBar.undo.isEnabled()));
	}

	@Test
	public void modifiableGlobalAndThicknessSettingsSteerTheEdits() throws Exception {
		onEdt(() -> {
			// With Modifiable toggled off, the wheel leaves the curve at 60; the second toggle
			// turns editing on again.
			v.menuBar.modifiable.doClick();
			return null;
		});
		wheel(v.expPane, 80, 60, 0, 1);
		assertEquals(60, at(loaded, 0, 80).y);
		onEdt(() -> {
			v.menuBar.modifiable.doClick();
			v.menuBar.thickness.doClick();
			// The Thickness menu shows the parameter frame. With Global off, the slider sets only
			// slice 0, the shown B-scan, and slice 1 keeps 10.
			v.paramFrame.thicknessSlider.setValue(25);
			return null;
		});
		assertTrue(onEdt(() -> v.paramFrame.isVisible()));
		assertEquals(25, loaded.getCurve(0).getThickness());
		assertEquals(10, loaded.getCurve(1).getThickness());
		onEdt(() -> {
			v.menuBar.global.doClick();
			// With Global on, the slider sets the thickness of every slice, here to 30.
			v.paramFrame.thicknessSlider.setValue(30);
			return null;
		});
		for (int i = 0; i < N; i++)
			assertEquals(30, loaded.getCurve(i).getThickness());
	}
}

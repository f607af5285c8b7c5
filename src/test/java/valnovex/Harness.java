package valnovex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import workerthreads.VideoSaveWorker;

/**
 * Test volumes and the means to drive the viewer as a user does: menu clicks, file choosers and
 * option dialogs.
 */
final class Harness {
	/**
	 * Every test volume is W by H pixels with N B-scans; the contour tests use N as the slice
	 * count.
	 */
	static final int W = 160, H = 120, N = 6;
	/** Rows of the four bright layers, top to bottom, and their grey levels. */
	static final int[] LAYERS = { 30, 50, 72, 92 };
	static final int[] LEVELS = { 200, 120, 190, 250 };

	private Harness() {
	}

	/** B-scan i: dark background, four bright layers moved down by shift, and a marker column. */
	static BufferedImage frame(int i, int shift) {
		BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++) {
				int v = 15;
				for (int k = 0; k < LAYERS.length; k++)
					if (Math.abs(y - LAYERS[k] - shift) <= 2)
						v = LEVELS[k];
				// A short bright column at x = 10 + 20 * i identifies frame i; frame 5 has it at x
				// = 110.
				if (x == 10 + 20 * i && y < 10)
					v = 255;
				im.getRaster().setSample(x, y, 0, v);
			}
		return im;
	}

	static ArrayList<BufferedImage> frames(int... shifts) {
		ArrayList<BufferedImage> list = new ArrayList<>();
		for (int i = 0; i < shifts.length; i++)
			list.add(frame(i, shifts[i]));
		return list;
	}

	/** Writes the frames as an .avi through the program's own video save worker. */
	static File writeAvi(File file, List<BufferedImage> frames) throws Exception {
		// OCTVolume reverses the order it is given and VideoSaveWorker reverses it back.
		VideoSaveWorker w = new VideoSaveWorker(file.getPath(), new OCTVolume(new ArrayList<>(frames)));
		// run works on this thread, and get rethrows any failure of the save.
		w.run();
		w.get();
		return file;
	}

	/** An .oct file in the layout BioptigenReader reads; samples[frame][line][sample]. */
	static File writeOct(File file, int[][][] samples, double azLength, double elLength) throws IOException {
		// Every frame must have the same number of lines and samples as frame 0.
		int lines = samples[0].length, length = samples[0][0].length;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(le(4, 0x4F435400));
			out.write(le(2, 1));
			entry(out, "FIRST", new byte[0]);
			entry(out, "FRAMECOUNT", le(4, samples.length));
			entry(out, "LINECOUNT", le(4, lines));
			entry(out, "LINELENGTH", le(4, length));
			entry(out, "AZSCANLENGTH", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(azLength).array());
			entry(out, "ELSCANLENGTH", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(elLength).array());
			out.write(le(4, 0));
			for (int[][] frame : samples) {
				entry(out, "FRAMEDATA", new byte[0]);
				entry(out, "FRAMETIMESTAMP", new byte[8]);
				// Samples are written as little-endian 16-bit values, 2 bytes each: 8 lines of 6
				// samples take 96 bytes.
				ByteBuffer data = ByteBuffer.allocate(2 * lines * length).order(ByteOrder.LITTLE_ENDIAN);
				for (int[] line : frame)
					for (int s : line)
						data.putShort((short) s);
				entry(out, "FRAMESAMPLES", data.array());
				out.write(le(4, 0));
			}
		}
		return file;
	}

	private static void entry(DataOutputStream out, String key, byte[] payload) throws IOException {
		out.write(le(4, key.length()));
		out.write(key.getBytes(StandardCharsets.US_ASCII));
		out.write(le(4, payload.length));
		out.write(payload);
	}

	/**
	 * Keeps the low bytes of a little-endian int, so le(2, 1) gives 01 00 and anything above that
	 * width is cut off.
	 */
	private static byte[] le(int bytes, int value) {
		ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
		return java.util.Arrays.copyOf(b.array(), bytes);
	}

	/** Starts the viewer as ValnoVex does and opens the file through File > Open... */
	static OCT_Viewer open(File file, boolean flipAnswer) throws Exception {
		OCT_Viewer v = new OCT_Viewer();
		waitFor(() -> onEdt(() -> v.menuBar != null));
		openIn(v, file, flipAnswer);
		return v;
	}

	static void openIn(OCT_Viewer v, File file, boolean flipAnswer) throws Exception {
		OCTVolume before = onEdt(() -> v.octVol);
		click(v.menuBar.openVid);
		choose(file, null);
		// Opening an .oct asks whether to flip the volume; the test answers it here.
		if (file.getName().endsWith(".oct"))
			answer(flipAnswer ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION);
		// A new volume object, a single contour and a removed progress bar together show the open
		// has finished.
		waitFor(() -> onEdt(() -> v.octVol != before && v.contours.size() == 1 && v.progBar.getParent() == null));
	}

	/** Disposes the viewer's windows and unhooks it from the shared display line pane. */
	static void close(OCT_Viewer v) throws Exception {
		onEdt(() -> {
			// The display line pane is shared, so this viewer's listener is removed before a later
			// viewer uses the pane.
			v.dispPane.getFinishButton().removeActionListener(v.menuBar.menuList);
			for (Window w : Window.getWindows())
				if (!(w instanceof java.awt.Frame && "Error Information".equals(((java.awt.Frame) w).getTitle())))
					w.dispose();
			return null;
		});
	}

	/** Answers the contour selector with the two contours. */
	static void selectContours(int a, int b) throws Exception {
		wellaLia.ContourSelectorPane pane = dialogWith(wellaLia.ContourSelectorPane.class);
		onEdt(() -> {
			List<javax.swing.JComboBox> boxes = find(pane, javax.swing.JComboBox.class);
			boxes.get(0).setSelectedIndex(a);
			boxes.get(1).setSelectedIndex(b);
			return null;
		});
		answer(JOptionPane.OK_OPTION);
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// invokeAndWait cannot be called from the event thread. A failure inside c is caught here
		// and rethrown on the test thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Clicks a menu item or button later on the event thread, so a modal dialog it opens can be answered. */
	static void click(AbstractButton b) {
		// A direct doClick that opens a modal dialog would block until the dialog closes, so the
		// click is queued instead.
		SwingUtilities.invokeLater(b::doClick);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits until the check holds; a frame list that a filter is replacing reads as not yet. */
	static void waitFor(Check c) throws Exception {
		// Gives up after two minutes.
		long end = System.currentTimeMillis() + 120_000;
		while (!holds(c)) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	private static boolean holds(Check c) throws Exception {
		try {
			return c.holds();
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
	}

	/** Waits for a showing frame that holds a component of the given type. */
	static <T extends Component> T frameWith(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames())
				if (f.isShowing() && !find(f, type).isEmpty()) {
					found.set(find(f, type).get(0));
					return true;
				}
			return false;
		}));
		return found.get();
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first search with parents before children, so get(0) is the first match in that
		// order.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** Waits for a showing dialog that holds a component of the given type. */
	static <T extends Component> T dialogWith(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !find(w, type).isEmpty()) {
					found.set(find(w, type).get(0));
					return true;
				}
			return false;
		}));
		return found.get();
	}

	/** Answers the file chooser with the file, under the filter whose description starts with filter. */
	static void choose(File file, String filter) throws Exception {
		choose(file, filter, () -> {
		});
	}

	/** As choose, then runs then on the event thread before the chooser's caller goes on. */
	static void choose(File file, String filter, Runnable then) throws Exception {
		JFileChooser fc = dialogWith(JFileChooser.class);
		onEdt(() -> {
			// If several filter descriptions start with filter, the last one wins.
			if (filter != null)
				for (FileFilter f : fc.getChoosableFileFilters())
					if (f.getDescription().startsWith(filter))
						fc.setFileFilter(f);
			fc.setSelectedFile(file);
			fc.approveSelection();
			then.run();
			return null;
		});
	}

	/** Answers an option dialog; a String answer is typed into an input dialog first. */
	static void answer(Object value) throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class);
		onEdt(() -> {
			if (value instanceof String) {
				// An input dialog needs the typed value set before it is confirmed with OK.
				pane.setInputValue(value);
				pane.setValue(JOptionPane.OK_OPTION);
			} else
				pane.setValue(value);
			return null;
		});
		// Waiting until the dialog is gone keeps the next lookup from finding this same pane.
		waitFor(() -> onEdt(() -> !pane.isShowing()));
	}

	/** Lets the event thread finish what is queued, such as the work after a dialog closes. */
	static void idle() throws Exception {
		// Two round trips, because a task run by the first may queue another.
		onEdt(() -> null);
		onEdt(() -> null);
	}

	static void mouse(Component c, int id, int x, int y, int modifiers, int button) throws Exception {
		onEdt(() -> {
			// Sent straight to the component with a click count of 1 and no popup trigger, so no
			// real mouse is needed.
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
			return null;
		});
	}

	static void wheel(Component c, int x, int y, int modifiers, int rotation) throws Exception {
		onEdt(() -> {
			c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), modifiers, x, y,
					0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
			return null;
		});
	}

	/** A contour CSV as svpContour.save writes it: slice i gets the points moved down by step * i. */
	static File writeCsv(File file, int slices, int thickness, int step, int[][] points) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < slices; i++) {
			// Each slice starts with a "Slice: i,thickness" line followed by one "x,y" line per
			// point.
			sb.append("Slice: ").append(i).append(',').append(thickness).append('\n');
			for (int[] p : points)
				sb.append(p[0]).append(',').append(p[1] + step * i).append('\n');
		}
		java.nio.file.Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	/** Loads a contour through Contours > Load Contour File... and waits until it is active. */
	static svpContour loadContour(OCT_Viewer v, File csv) throws Exception {
		int before = onEdt(() -> v.contours.size());
		click(v.menuBar.loadContour);
		choose(csv, null);
		waitFor(() -> onEdt(() -> v.contours.size() == before + 1));
		// The loaded contour is appended, so it sits at the old size.
		return onEdt(() -> v.contours.get(before));
	}

	/**
	 * The tolerance is inclusive: expected 10 and actual 12 with tolerance 2 passes.
	 */
	static void assertNear(int expected, int actual, int tolerance) {
		assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
	}
}

/*
 * Tests how BioptigenReader deals with damaged or missing .oct files, and whether the viewer
 * reports the failure. Each case writes a fresh small volume through Harness.writeOct, overwrites
 * one little-endian size field or cuts the file short, and checks how many frames come back. The
 * second test opens a damaged file through the File menu and waits for the error window's text and
 * for the viewer to drop its progress bar.
 */
package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import errorpane.ErrorPane;

public class BioptigenReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three frames of 8 lines by 6 samples, all zero, with both scan lengths 1.0. Each call makes
	 * a new file, so each case starts from an intact volume.
	 */
	private File volume() throws Exception {
		return writeOct(tmp.newFile(), new int[3][8][6], 1.0, 1.0);
	}

	/** Overwrites the little-endian uint32 at the offset. */
	private static void put(File f, long offset, int value) throws Exception {
		// The writer opens in "rw" mode and seeks, so it overwrites 4 bytes in place without
		// changing the file's length.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(offset);
			raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
		}
	}

	// Offsets in the file Harness.writeOct lays out.
	private static final long FIRST_KEY_LENGTH = 6, FRAMECOUNT_VALUE = 6 + 13 + 4 + 10 + 4,
			LINECOUNT_VALUE = FRAMECOUNT_VALUE + 4 + 4 + 9 + 4;

	@Test
	public void sizeFieldsPastTheFileAreRefusedAndATruncatedFrameEndsTheVolume() throws Exception {
		File f = volume();
		// The intact file serves as a baseline: all three frames are read.
		assertEquals(3, new BioptigenReader(f).readVolume().size());

		f = volume();
		put(f, FRAMECOUNT_VALUE, Integer.MAX_VALUE);
		// A frame count of Integer.MAX_VALUE, far beyond what the file holds, gives no frames at
		// all instead of a partial volume.
		assertEquals(0, new BioptigenReader(f).readVolume().size());

		f = volume();
		// With 100000 lines of 6 two-byte samples, one frame would need 1,200,000 bytes, which is
		// more than the file holds, so the reader gives no frames.
		put(f, LINECOUNT_VALUE, 100000);
		assertEquals(0, new BioptigenReader(f).readVolume().size());

		f = volume();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// The file ends with the last frame's 96 sample bytes (8 by 6 by 2) followed by a
			// 4-byte zero. Cutting 20 bytes removes that zero and 16 sample bytes, so only the
			// third frame is incomplete.
			raf.setLength(raf.length() - 20);
		}
		assertEquals(2, new BioptigenReader(f).readVolume().size());

		f = volume();
		// A key length of 2^30 at the very first key makes the header unreadable.
		put(f, FIRST_KEY_LENGTH, 1 << 30);
		assertEquals(0, new BioptigenReader(f).readVolume().size());

		// A file that does not exist gives an empty volume and does not throw.
		assertEquals(0, new BioptigenReader(new File(tmp.getRoot(), "missing.oct")).readVolume().size());
	}

	@Test
	public void aHeaderReadErrorReachesTheErrorWindow() throws Exception {
		File f = new File(tmp.getRoot(), "broken.oct");
		// The file is renamed so that the error text has to name it, as the last assertion checks.
		volume().renameTo(f);
		put(f, FIRST_KEY_LENGTH, 1 << 30);
		OCT_Viewer v = new OCT_Viewer();
		try {
			waitFor(() -> onEdt(() -> v.menuBar != null));
			// The click is queued on the event thread so that the modal file chooser it opens can
			// be answered by choose.
			click(v.menuBar.openVid);
			choose(f, null);
			// The reader makes the error window; the test only looks at it once it shows.
			waitFor(() -> onEdt(() -> {
				for (java.awt.Frame frame : java.awt.Frame.getFrames())
					if ("Error Information".equals(frame.getTitle()) && frame.isShowing())
						return ErrorPane.getInstance().getText().contains("I/O Error loading header information!");
				return false;
			}));
			String text = onEdt(() -> ErrorPane.getInstance().getText());
			// A header failure is reported with the "Critical Error!" prefix, not only with its
			// cause.
			assertTrue(text, text.contains("Critical Error! I/O Error loading header information!"));
			// The file gave no frames, so the viewer stays without a volume and drops its progress bar.
			waitFor(() -> onEdt(() -> v.progBar.getParent() == null));
			assertNull(onEdt(() -> v.octVol));
			assertTrue(onEdt(() -> ErrorPane.getInstance().getText()).contains("No frames could be loaded from broken.oct"));
		} finally {
			// Runs in finally so the viewer's windows are disposed even when an assertion fails;
			// Harness.close keeps the error window open.
			close(v);
		}
	}
}

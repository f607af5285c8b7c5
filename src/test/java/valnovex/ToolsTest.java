package valnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valnovex.Harness.*;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** First row of the brightest band of column x. */
	static int brightestRow(BufferedImage im, int x) {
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
			assertEquals(LAYERS[3] - 2, brightestRow(v.octVol.getFrame(5), 80));
			click(v.menuBar.volAlign);
			waitFor(() -> onEdt(() -> v.facetBar != null && v.facetBar.getParent() == null));
			for (int i = 0; i < N; i++)
				assertNear(LAYERS[3] + 10 - 2, brightestRow(v.octVol.getFrame(i), 80), 1);
		} finally {
			close(v);
		}
	}
}

package valnovex;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A progress bar split into facets. Each facet covers its frame range {start, end} of the span of
 * all ranges and fills from its start frame toward its end frame, so an end below the start fills
 * right to left.
 */
public class MultiProgressBar extends JComponent {
	private static final long serialVersionUID = 1L;
	private final int[][] ranges;
	private final int[] progress;
	private int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;

	public MultiProgressBar(int facets, int[][] ranges) {
		this.ranges = ranges;
		// Painting reads ranges[i] for each facet, so ranges needs at least facets entries.
		this.progress = new int[facets];
		for (int[] r : ranges) {
			first = Math.min(first, Math.min(r[0], r[1]));
			last = Math.max(last, Math.max(r[0], r[1]));
		}
	}

	public void setFacetProgress(int facet, int percent) {
		// Out-of-range percentages are clamped to 0..100.
		progress[facet] = Math.max(0, Math.min(100, percent));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Frame ranges are inclusive, hence the + 1. Example: ranges {0, 9} and {10, 19} span 20
		// frames, so a 200-pixel bar gives 10 pixels a frame.
		double scale = getWidth() / (double) (last - first + 1);
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < progress.length; i++) {
			int start = ranges[i][0], end = ranges[i][1];
			int left = (int) Math.round((Math.min(start, end) - first) * scale);
			int width = (int) Math.round((Math.abs(end - start) + 1) * scale);
			int done = width * progress[i] / 100;
			g.setColor(Color.GREEN.darker());
			// For a reversed range the fill is anchored at the right edge of the facet.
			g.fillRect(end >= start ? left : left + width - done, 0, done, getHeight());
			g.setColor(Color.DARK_GRAY);
			// The outline is drawn after the fill so the fill cannot cover it.
			g.drawRect(left, 0, width - 1, getHeight() - 1);
		}
	}
}

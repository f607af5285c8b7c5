package valnovex;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

import wellaLia.CFilters;

/**
 * Lets the user choose the grey levels (0 to 255) that map to black and white, previewed on the
 * given frame. The pane puts itself into its host frame; close disposes that frame.
 */
public class ContrastAdjusterPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JFrame host;
	private final JLabel preview = new JLabel();
	private final JSlider minSlider = new JSlider(0, 255, 0);
	private final JSlider maxSlider = new JSlider(0, 255, 255);
	private final JButton btnApply = new JButton("Apply");

	public ContrastAdjusterPane(BufferedImage frame, JFrame host) {
		super(new BorderLayout());
		this.host = host;
		JPanel controls = new JPanel(new GridLayout(3, 2));
		controls.add(new JLabel("Minimum:"));
		controls.add(minSlider);
		controls.add(new JLabel("Maximum:"));
		controls.add(maxSlider);
		controls.add(new JLabel());
		controls.add(btnApply);
		// The two levels are kept at least one apart, so the contrast range never divides by zero.
		ChangeListener update = e -> {
			// setValue fires this listener again; that second call finds the levels apart and only
			// redraws.
			if (minSlider.getValue() >= maxSlider.getValue()) {
				if (e.getSource() == minSlider)
					minSlider.setValue(maxSlider.getValue() - 1);
				else
					maxSlider.setValue(minSlider.getValue() + 1);
			}
			// The preview is always built from the untouched frame, so moving a slider never
			// compounds earlier adjustments.
			preview.setIcon(new ImageIcon(CFilters.adjustContrastRange(frame, getMin(), getMax())));
		};
		minSlider.addChangeListener(update);
		maxSlider.addChangeListener(update);
		// The first preview is unadjusted, which matches the starting levels 0 and 255.
		preview.setIcon(new ImageIcon(frame));
		add(preview, BorderLayout.CENTER);
		add(controls, BorderLayout.PAGE_END);
		// The pane adds itself to its host, so callers must not add it again.
		host.add(this);
	}

	public JButton getBtnApply() {
		return btnApply;
	}

	public int getMin() {
		return minSlider.getValue();
	}

	public int getMax() {
		return maxSlider.getValue();
	}

	/**
	 * This disposes the whole host frame, not just this pane.
	 */
	public void close() {
		host.dispose();
	}
}

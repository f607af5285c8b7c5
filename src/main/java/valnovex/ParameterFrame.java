/*
 * Builds a window whose title comes from the caller and which holds one labelled vertical slider
 * for a thickness from 0 to 100, starting at 10. The slider is protected, so subclasses and code
 * in this package can read its value.
 */
package valnovex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

public class ParameterFrame extends JFrame {
	
	private static final int MIN_THICKNESS = 0;
	private static final int INIT_THICKNESS = 10;
	private static final int MAX_THICKNESS = 100;

	private static final int MAJOR_TICK_SPACING = 10;
	private static final int MINOR_TICK_SPACING = 1;
	
	protected JSlider thicknessSlider;
	protected JToggleButton globalOrSliceButton;
	protected JToggleButton contourModable;
	
	public ParameterFrame(String title) {
		super(title);
		
		initGUI();
	}

	private void initGUI() {
		GridBagConstraints c = new GridBagConstraints();
		this.setLayout(new GridBagLayout());
		
		// The initial value must lie within the minimum and maximum, or JSlider throws
		// IllegalArgumentException.
		thicknessSlider = new JSlider(javax.swing.JSlider.VERTICAL, MIN_THICKNESS, MAX_THICKNESS, INIT_THICKNESS);
		thicknessSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);
		thicknessSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
		thicknessSlider.setPaintTicks(true);
		thicknessSlider.setPaintLabels(true);
		thicknessSlider.setMinimumSize(new Dimension(60, 600));
		
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.FIRST_LINE_END;
		c.weightx = 0.5;
		c.weighty = 0.5;
		// The slider spans five grid rows and fills both ways. As the only added component, its
		// weights give it all the spare room.
		c.gridheight = 5;
		c.insets = new Insets(0,0,0,0);
		c.gridx = 0;
		c.gridy = 0;
		this.add(thicknessSlider, c);
		
		// pack sizes the frame from the slider's preferred size, so it must come after the add.
		this.pack();
	}
}

/*
 * Builds a Swing settings panel that collects the parameters for generating contours over a range
 * of B-scans of an OCTVolume: top, starting and bottom slice indices, point count, maximum
 * deviation and regression power. The three slice spinners are bounded by the volume's B-scan
 * count. Every change to them repaints the SumVolPane, whether the value is typed, stepped or
 * copied from the volume's current index by a crosshair button. The Single Frame and Full Scan
 * check boxes exclude each other, and while either is on the top and bottom controls are disabled.
 * Callers read the settings through the getters, and the Start button is created here and handed
 * out through getStartButton without a listener.
 */
package wellaLia;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import valnovex.OCTVolume;
import valnovex.SumVolPane;

public class CfgPane extends JPanel {
	private static final long serialVersionUID = -6257166698313625962L;
	private JSpinner txtFieldSeed;
	private JSpinner txtFieldBottom;
	private JSpinner txtFieldTop;
	private JLabel lblPointSeparation;
	private JLabel lblDeviation;
	private JButton btnStart;
	private JButton btnUseCurrentFrameTop;
	private JButton btnUseCurrentFrameSeed;
	private JButton btnUseCurrentFrameBottom;
	private JComboBox<String> comboBoxSeparation;
	private JComboBox<Integer> comboBoxDeviation;

	/**
	 * Supplies the B-scan count that bounds the spinners, the width used by getSeparation and the
	 * current index read by the crosshair buttons.
	 */
	private OCTVolume octVol;
	/**
	 * Repainted after every slice change so it can redraw from the new values.
	 */
	private SumVolPane svpPane;
	private JLabel lblRegPower;
	private JComboBox<Integer> comboBoxRegPower;
	private JLabel lblValidationLabel;
	private JCheckBox chckbxSingleFrame;
	private JCheckBox chckbxFullScan;

	/**
	 * Precondition: oct.numBScans must be at least 1. With 0, each SpinnerNumberModel below would
	 * get a maximum of -1, below its initial value, and the SpinnerNumberModel constructor throws
	 * IllegalArgumentException.
	 */
	public CfgPane(OCTVolume oct, SumVolPane svp) {
		octVol = oct;
		svpPane = svp;
		setBackground(Color.LIGHT_GRAY);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 holds the right-aligned labels and columns 1 and 2 split extra width evenly.
		// The trailing Double.MIN_VALUE weights are the usual GridBag placeholders past the last
		// used column and row, and the zero row heights let each row size to its content.
		gridBagLayout.columnWidths = new int[] { 0, 43, 86, 0 };
		gridBagLayout.rowHeights = new int[9];
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 1.0,
				Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		
		// Both check boxes pass their own event source to refreshCheckBoxes, so that method can
		// tell which one was clicked.
		chckbxSingleFrame = new JCheckBox("Single Frame");
		chckbxSingleFrame.setBackground(Color.LIGHT_GRAY);
		chckbxSingleFrame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshCheckBoxes(e.getSource());
			}
		});
		GridBagConstraints gbc_chckbxSingleFrame = new GridBagConstraints();
		gbc_chckbxSingleFrame.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxSingleFrame.gridx = 1;
		gbc_chckbxSingleFrame.gridy = 0;
		add(chckbxSingleFrame, gbc_chckbxSingleFrame);
		
		chckbxFullScan = new JCheckBox("Full Scan");
		chckbxFullScan.setBackground(Color.LIGHT_GRAY);
		chckbxFullScan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshCheckBoxes(e.getSource());
			}
		});
		GridBagConstraints gbc_chckbxFullScan = new GridBagConstraints();
		gbc_chckbxFullScan.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxFullScan.gridx = 2;
		gbc_chckbxFullScan.gridy = 0;
		add(chckbxFullScan, gbc_chckbxFullScan);
		
		JLabel lblTopFrame = new JLabel("Top Slice:");
		lblTopFrame
				.setToolTipText("The upper bound for where contours will be generated");
		lblTopFrame.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblTopFrame = new GridBagConstraints();
		gbc_lblTopFrame.insets = new Insets(0, 0, 5, 5);
		gbc_lblTopFrame.anchor = GridBagConstraints.EAST;
		gbc_lblTopFrame.gridx = 0;
		gbc_lblTopFrame.gridy = 1;
		add(lblTopFrame, gbc_lblTopFrame);

		// FORMAT FOR SPINNERS
		txtFieldTop = new JSpinner();
		// Top is limited to 0..numBScans-1 and starts at 0; with 128 B-scans the range is 0..127.
		txtFieldTop.setModel(new SpinnerNumberModel(0, 0,
				octVol.numBScans - 1, 1));
		// The cast relies on the spinner's default number editor putting a JFormattedTextField at
		// child 0. Committing on every valid edit pushes typed digits into the model at once, so
		// the change listener repaints while typing instead of waiting for Enter or focus loss.
		JFormattedTextField
				jf = (JFormattedTextField) txtFieldTop
						.getEditor().getComponent(0);
		DefaultFormatter format = (DefaultFormatter) jf.getFormatter();
		format.setCommitsOnValidEdit(true);
		txtFieldTop.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				svpPane.repaint();
			}
		});

		GridBagConstraints gbc_textFieldTop = new GridBagConstraints();
		gbc_textFieldTop.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldTop.gridx = 1;
		gbc_textFieldTop.gridy = 1;
		add(txtFieldTop, gbc_textFieldTop);

		btnUseCurrentFrameTop = new JButton("Use Crosshair Pos.");
		btnUseCurrentFrameTop
				.setToolTipText("Use the slice currently selected in SVP Viewer");
		GridBagConstraints gbc_btnUseCurrentFrameTop = new GridBagConstraints();
		gbc_btnUseCurrentFrameTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnUseCurrentFrameTop.insets = new Insets(0, 0, 5, 0);
		gbc_btnUseCurrentFrameTop.gridx = 2;
		gbc_btnUseCurrentFrameTop.gridy = 1;
		add(btnUseCurrentFrameTop, gbc_btnUseCurrentFrameTop);

		JLabel lblSeedFrame = new JLabel("Starting Slice:");
		lblSeedFrame
				.setToolTipText("The curves in this frame will be used to guide the generation of the contours.");
		lblSeedFrame.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblSeedFrame = new GridBagConstraints();
		gbc_lblSeedFrame.anchor = GridBagConstraints.EAST;
		gbc_lblSeedFrame.insets = new Insets(0, 0, 5, 5);
		gbc_lblSeedFrame.gridx = 0;
		gbc_lblSeedFrame.gridy = 2;
		add(lblSeedFrame, gbc_lblSeedFrame);

		// FORMAT FOR SPINNER
		txtFieldSeed = new JSpinner();
		txtFieldSeed.setModel(new SpinnerNumberModel(0, 0,
				octVol.numBScans - 1, 1));
		jf = (JFormattedTextField) txtFieldSeed
				.getEditor().getComponent(0);
		format = (DefaultFormatter) jf.getFormatter();
		format.setCommitsOnValidEdit(true);
		txtFieldSeed.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				svpPane.repaint();
			}
		});
		GridBagConstraints gbc_txtFieldSeed = new GridBagConstraints();
		gbc_txtFieldSeed.insets = new Insets(0, 0, 5, 5);
		gbc_txtFieldSeed.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtFieldSeed.gridx = 1;
		gbc_txtFieldSeed.gridy = 2;
		add(txtFieldSeed, gbc_txtFieldSeed);

		btnUseCurrentFrameSeed = new JButton("Use Crosshair Pos.");
		btnUseCurrentFrameSeed
				.setToolTipText("Use the frame currently selected in SVP Viewer");
		GridBagConstraints gbc_btnUseCurrentFrameSeed = new GridBagConstraints();
		gbc_btnUseCurrentFrameSeed.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnUseCurrentFrameSeed.insets = new Insets(0, 0, 5, 0);
		gbc_btnUseCurrentFrameSeed.gridx = 2;
		gbc_btnUseCurrentFrameSeed.gridy = 2;
		add(btnUseCurrentFrameSeed, gbc_btnUseCurrentFrameSeed);

		JLabel lblBottomFrame = new JLabel("Bottom Slice:");
		lblBottomFrame
				.setToolTipText("The lower bound for where contours will be generated");
		lblBottomFrame.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblBottomFrame = new GridBagConstraints();
		gbc_lblBottomFrame.anchor = GridBagConstraints.EAST;
		gbc_lblBottomFrame.insets = new Insets(0, 0, 5, 5);
		gbc_lblBottomFrame.gridx = 0;
		gbc_lblBottomFrame.gridy = 3;
		add(lblBottomFrame, gbc_lblBottomFrame);

		// FORMAT FOR SPINNER
		txtFieldBottom = new JSpinner();
		// Bottom starts at the last B-scan, so by default the top-to-bottom range covers the whole
		// volume, e.g. 0..127 for 128 B-scans.
		txtFieldBottom.setModel(new SpinnerNumberModel(
				octVol.numBScans - 1, 0, octVol.numBScans - 1, 1));
		jf = (JFormattedTextField) txtFieldBottom
				.getEditor().getComponent(0);
		format = (DefaultFormatter) jf.getFormatter();
		format.setCommitsOnValidEdit(true);
		txtFieldBottom.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				svpPane.repaint();
			}
		});
		GridBagConstraints gbc_txtFieldBottom = new GridBagConstraints();
		gbc_txtFieldBottom.insets = new Insets(0, 0, 5, 5);
		gbc_txtFieldBottom.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtFieldBottom.gridx = 1;
		gbc_txtFieldBottom.gridy = 3;
		add(txtFieldBottom, gbc_txtFieldBottom);

		btnUseCurrentFrameBottom = new JButton("Use Crosshair Pos.");
		btnUseCurrentFrameBottom
				.setToolTipText("Use the frame currently selected in SVP Viewer");
		GridBagConstraints gbc_btnUseCurrentFrameBottom = new GridBagConstraints();
		gbc_btnUseCurrentFrameBottom.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnUseCurrentFrameBottom.insets = new Insets(0, 0, 5, 0);
		gbc_btnUseCurrentFrameBottom.gridx = 2;
		gbc_btnUseCurrentFrameBottom.gridy = 3;
		add(btnUseCurrentFrameBottom, gbc_btnUseCurrentFrameBottom);

		lblPointSeparation = new JLabel("Number of Points:");
		lblPointSeparation
				.setToolTipText("The number of points generated in each curve in the contours.  ");
		lblPointSeparation.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblPointSeparation = new GridBagConstraints();
		gbc_lblPointSeparation.anchor = GridBagConstraints.EAST;
		gbc_lblPointSeparation.insets = new Insets(0, 0, 5, 5);
		gbc_lblPointSeparation.gridx = 0;
		gbc_lblPointSeparation.gridy = 4;
		add(lblPointSeparation, gbc_lblPointSeparation);

		// FORMAT FOR COMBOBOX
		comboBoxSeparation = new JComboBox<String>();
		// Entries are Strings while the other two combo boxes hold Integers; getSeparation parses
		// toString() either way. Index 2 selects 20 points by default.
		comboBoxSeparation.setModel(new DefaultComboBoxModel<String>(
				new String[] { "10", "15", "20", "25", "30", "35", "40" }));
		comboBoxSeparation.setSelectedIndex(2);
		comboBoxSeparation.setEditable(true);

		GridBagConstraints gbc_comboBoxSeparation = new GridBagConstraints();
		gbc_comboBoxSeparation.insets = new Insets(0, 0, 5, 5);
		gbc_comboBoxSeparation.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxSeparation.gridx = 1;
		gbc_comboBoxSeparation.gridy = 4;
		add(comboBoxSeparation, gbc_comboBoxSeparation);

		// The filter goes on the editor's text component because that is where typed keys land in
		// an editable combo box. Only digits, backspace and delete get through, so a minus sign
		// cannot be typed.
		comboBoxSeparation.getEditor().getEditorComponent()
				.addKeyListener(new IntOnlyKeyAdapter());

		lblDeviation = new JLabel("Max Deviation:");
		lblDeviation
				.setToolTipText("The maximum vertical shift of a curve allowed between adjacent frames in each contour.  ");
		lblDeviation.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblDeviation = new GridBagConstraints();
		gbc_lblDeviation.anchor = GridBagConstraints.EAST;
		gbc_lblDeviation.insets = new Insets(0, 0, 5, 5);
		gbc_lblDeviation.gridx = 0;
		gbc_lblDeviation.gridy = 5;
		add(lblDeviation, gbc_lblDeviation);

		// FORMAT FOR COMBOBOX
		comboBoxDeviation = new JComboBox<Integer>();
		comboBoxDeviation.setEditable(true);
		comboBoxDeviation.setModel(new DefaultComboBoxModel<Integer>(
				new Integer[] { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 }));
		// Index 3 selects a default deviation of 20.
		comboBoxDeviation.setSelectedIndex(3);
		GridBagConstraints gbc_comboBoxDeviation = new GridBagConstraints();
		gbc_comboBoxDeviation.insets = new Insets(0, 0, 5, 5);
		gbc_comboBoxDeviation.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxDeviation.gridx = 1;
		gbc_comboBoxDeviation.gridy = 5;
		add(comboBoxDeviation, gbc_comboBoxDeviation);

		comboBoxDeviation.getEditor().getEditorComponent()
				.addKeyListener(new IntOnlyKeyAdapter());

		lblRegPower = new JLabel("Reg. Power");
		lblRegPower
				.setToolTipText("The power of the polynomial regression used to flatten the image.  Set higher for images with eccentricly shaped RPE Layers.  ");
		lblRegPower.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblRegPower = new GridBagConstraints();
		gbc_lblRegPower.anchor = GridBagConstraints.EAST;
		gbc_lblRegPower.insets = new Insets(0, 0, 5, 5);
		gbc_lblRegPower.gridx = 0;
		gbc_lblRegPower.gridy = 6;
		add(lblRegPower, gbc_lblRegPower);

		// FORMAT FOR COMBOBOX
		comboBoxRegPower = new JComboBox<Integer>();
		comboBoxRegPower.setEditable(true);
		comboBoxRegPower.setModel(new DefaultComboBoxModel<Integer>(
				new Integer[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
						16, 17, 18, 19, 20 }));
		// Index 2 selects a default degree of 4.
		comboBoxRegPower.setSelectedIndex(2);
		GridBagConstraints gbc_comboBoxRegPower = new GridBagConstraints();
		gbc_comboBoxRegPower.insets = new Insets(0, 0, 5, 5);
		gbc_comboBoxRegPower.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxRegPower.gridx = 1;
		gbc_comboBoxRegPower.gridy = 6;
		add(comboBoxRegPower, gbc_comboBoxRegPower);

		comboBoxRegPower.getEditor().getEditorComponent()
				.addKeyListener(new IntOnlyKeyAdapter());

		// Starts empty; InputVerifierInt writes its red messages here. It spans columns 0 and 1 so
		// longer messages have room beside Start.
		lblValidationLabel = new JLabel("");
		lblValidationLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblValidationLabel.setForeground(Color.RED);
		GridBagConstraints gbc_lblValidationLabel = new GridBagConstraints();
		gbc_lblValidationLabel.gridwidth = 2;
		gbc_lblValidationLabel.insets = new Insets(0, 0, 0, 5);
		gbc_lblValidationLabel.gridx = 0;
		gbc_lblValidationLabel.gridy = 7;
		add(lblValidationLabel, gbc_lblValidationLabel);

		// No listener is attached here; the button is handed out through getStartButton, and
		// InputVerifierInt toggles its enabled state.
		btnStart = new JButton("Start");
		GridBagConstraints gbc_btnStart = new GridBagConstraints();
		gbc_btnStart.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnStart.gridx = 2;
		gbc_btnStart.gridy = 7;
		add(btnStart, gbc_btnStart);

		// One shared listener serves all three crosshair buttons and tells them apart by event
		// source.
		ButtonListener buttonHandle = new ButtonListener();
		btnUseCurrentFrameTop.addActionListener(buttonHandle);
		btnUseCurrentFrameSeed.addActionListener(buttonHandle);
		btnUseCurrentFrameBottom.addActionListener(buttonHandle);
	}

	/**
	 * Keeps the two boxes mutually exclusive and enables the top and bottom spinners and their
	 * crosshair buttons only while the clicked box is off. setSelected on the other box fires no
	 * ActionEvent, so this method is not re-entered. The seed controls stay enabled in every mode.
	 * Example: with Full Scan on, clicking Single Frame selects it and clears Full Scan, and the
	 * range controls stay disabled.
	 */
	protected void refreshCheckBoxes(Object source) {
		if (source == chckbxFullScan) {
			boolean selected = chckbxFullScan.isSelected();
			if(selected) {
				chckbxSingleFrame.setSelected(false);
			}
			txtFieldTop.setEnabled(!selected);
			txtFieldBottom.setEnabled(!selected);
			btnUseCurrentFrameBottom.setEnabled(!selected);
			btnUseCurrentFrameTop.setEnabled(!selected);
		}
		if (source == chckbxSingleFrame) {
			boolean selected = chckbxSingleFrame.isSelected();
			if(selected) {
				chckbxFullScan.setSelected(false);
			}
			txtFieldTop.setEnabled(!selected);
			txtFieldBottom.setEnabled(!selected);
			btnUseCurrentFrameBottom.setEnabled(!selected);
			btnUseCurrentFrameTop.setEnabled(!selected);
		}
	}

	public OCTVolume getOctVol() {
		return octVol;
	}

	/**
	 * Any index past the current bottom is ignored and the spinner is left unchanged. Otherwise
	 * seed is first pulled up to the new top if it would fall above it, which keeps top <= seed <=
	 * bottom. Example: with top 10, seed 20 and bottom 50, setTopIndex(30) sets seed and top to
	 * 30, while setTopIndex(60) does nothing.
	 */
	public void setTopIndex(int index) {
		if (index <= getBottomIndex()) {
			if (index > getSeedIndex()) {
				setSeedIndex(index);
			}
			txtFieldTop.setValue(index);
		}
	}

	/**
	 * Works like setTopIndex in reverse: an index below the current top is ignored, and seed is
	 * pulled down when it would lie past the new bottom. Example: with top 10, seed 20 and bottom
	 * 50, setBottomIndex(15) sets seed and bottom to 15, while setBottomIndex(5) does nothing.
	 */
	public void setBottomIndex(int index) {
		if (index >= getTopIndex()) {
			if (index < getSeedIndex()) {
				setSeedIndex(index);
			}
			txtFieldBottom.setValue(index);
		}
	}
	
	public boolean singleFrame(){
		return chckbxSingleFrame.isSelected();
	}
	
	public boolean fullScan(){
		return chckbxFullScan.isSelected();
	}

	/**
	 * Writes the seed spinner directly; its change listener then repaints the SumVolPane.
	 */
	public void setSeedIndex(int index) {
		txtFieldSeed.setValue(index);
	}

	public JButton getStartButton() {
		return btnStart;
	}

	public JLabel getValidationLabel() {
		return lblValidationLabel;
	}

	/**
	 * The model is built from ints, so the value is an Integer and the cast unboxes it.
	 */
	public int getTopIndex() {
		return (int) txtFieldTop.getValue();
	}

	public int getSeedIndex() {
		return (int) txtFieldSeed.getValue();
	}

	public int getBottomIndex() {
		return (int) txtFieldBottom.getValue();
	}

	/**
	 * Returns a pixel spacing, not the point count: the OCT width is split into numPoints + 1 gaps
	 * with integer division. Example: a width of 512 and 20 points give 512 / 21 = 24. Text that
	 * does not parse, including an empty entry, makes parseInt throw NumberFormatException.
	 */
	public int getSeparation() {
		int numPoints = Integer.parseInt(comboBoxSeparation.getSelectedItem()
				.toString());
		return octVol.getOCTWidth() / (numPoints + 1);
	}

	/**
	 * Going through toString handles both an Integer list item and the String an edited entry
	 * produces. Text that does not parse throws NumberFormatException.
	 */
	public int getDeviation() {
		return Integer
				.parseInt(comboBoxDeviation.getSelectedItem().toString());
	}

	/**
	 * Parsed the same way as getDeviation; the default selection yields 4.
	 */
	public int getRegDegree() {
		return Integer
				.parseInt(comboBoxRegPower.getSelectedItem().toString());
	}

	/**
	 * Each crosshair button copies OCTVolume's current index into one spinner and then repaints.
	 */
	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// Top and bottom go through setTopIndex and setBottomIndex, so their ordering checks
			// keep top, seed and bottom in order.
			if (source == btnUseCurrentFrameTop) {
				setTopIndex(octVol.getCurrentInd());
				svpPane.repaint();
			} else if (source == btnUseCurrentFrameSeed) {
				// Seed is written straight to its spinner, without the range checks that
				// setTopIndex and setBottomIndex apply.
				txtFieldSeed.setValue(octVol.getCurrentInd());
				svpPane.repaint();
			} else if (source == btnUseCurrentFrameBottom) {
				setBottomIndex(octVol.getCurrentInd());
				svpPane.repaint();
			}
		}
	}

	/**
	 * Consuming the keyTyped event stops the character from being inserted. Backspace and delete
	 * can be compared as chars because their VK codes equal their character values, 8 and 127.
	 */
	private class IntOnlyKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			if (!((Character.isDigit(c) || (c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE)))) {
				e.consume();
			}
		}
	}

	/**
	 * Range check for a text field. On failure it writes a red message, disables Start and returns
	 * false, which under InputVerifier's default shouldYieldFocus keeps focus in the field. On
	 * success it clears the message, re-enables Start and repaints.
	 */
	private class InputVerifierInt extends InputVerifier {
		private int min;
		private int max;

		public InputVerifierInt(int minimum, int maximum) {
			min = minimum;
			max = maximum;
		}

		@Override
		public boolean verify(JComponent input) {
			// The cast requires the verifier to be installed on a JTextField.
			JTextField textField = (JTextField) input;
			int value = Integer.MIN_VALUE;

			try {
				value = Integer.parseInt(textField.getText());
			} catch (Exception e) {
				lblValidationLabel.setText("ERROR: NOT A NUMBER");
				btnStart.setEnabled(false);
				return false;
			}

			// Example with min 1 and max 10: "0" shows "This must be 1 or higher.", "11" shows
			// "This must be 10 or lower.", and "abc" shows the not-a-number message.
			if (value < min) {
				lblValidationLabel.setText("This must be " + min
						+ " or higher.");
				btnStart.setEnabled(false);
				return false;
			}
			if (value > max) {
				lblValidationLabel.setText("This must be " + max + " or lower.");
				btnStart.setEnabled(false);
				return false;
			}

			lblValidationLabel.setText("");
			btnStart.setEnabled(true);
			svpPane.repaint();
			return true;
		}

		/**
		 * Bounds can be changed after construction, and the next verify call uses the new values.
		 */
		public void setMin(int min) {
			this.min = min;
		}

		public void setMax(int max) {
			this.max = max;
		}
	}
}

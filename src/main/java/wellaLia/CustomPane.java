/*
 * Builds the settings panel for custom segmentation. It chooses which contour gets the result and
 * picks upper and lower boundary contours with shifts, left and right column bounds, filters with
 * their parameters, a contrast range, gradient direction and flatness, and it shows the given
 * config panel underneath. Other code reads these choices through the getters, where the last
 * entry of each contour box is a sentinel reported as -1. Settings round-trip through
 * SettingsPreset objects, either as serialized .ser files or in memory when reinit rebuilds the
 * contour lists for a new volume and reapplies the old choices by contour name. Each checkbox or
 * save-target change runs refreshCheckBoxes, which enables only the parameter fields that apply
 * and repaints the SumVolPane.
 */
package wellaLia;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import valnovex.ContrastAdjusterPane;
import valnovex.SumVolPane;
import valnovex.svpContour;

/**
 * Swing panel laid out with GridBagLayout; all state lives in its components plus the contour
 * count, the contrast range and the current config panel, and every public getter reads a
 * component's current value directly.
 */
public class CustomPane extends JPanel {

	private static final long serialVersionUID = -4952386867569819431L;

	/**
	 * Filter patterns are checked in order and the first match decides, so SettingsPreset and
	 * java.lang classes are accepted and the trailing !* rejects every other class met in the
	 * stream, including any field type of the preset outside java.lang.
	 */
	private static final ObjectInputFilter PRESET_FILTER = ObjectInputFilter.Config.createFilter(
			SettingsPreset.class.getName() + ";java.lang.*;!*");

	private JSpinner textFieldUpperDisp;
	private JSpinner textFieldLowerDisp;
	private JSpinner txtRadius;
	private JSpinner textFieldXAvg, textFieldYAvg;
	private JSpinner textFieldLapStrength;
	private JCheckBox chckbxGaussian, chckbxRectangularAverage, chckbxLaplacian;
	private JComboBox comboBoxUpperLayer, comboBoxLowerLayer, comboBoxGradient;
	private JButton btnPreview;
	private JLabel lblContourToModify;
	private JComboBox comboBoxModLayer;
	private JLabel lblVerticalShift;

	private JLabel lblVerticalPenalty;
	private JSpinner spinnerVP;
	private JCheckBox chckbxLinearGrad;
	private JSpinner spinnerBase;
	private JLabel lblBase;
	/**
	 * Index of the sentinel entry in all three contour boxes ("New Contour" or "None"); reinit
	 * updates it together with the box models so the getters keep mapping that last index to -1.
	 */
	private int numContours;
	private JSeparator separator;
	private JSeparator separator_1;
	private JSeparator separator_2;
	private JSeparator separator_3;
	private JCheckBox chckbxThreshold;

	private JButton btnSaveSettings;
	private JButton btnLoadSettings;

	private JLabel lblLeft;
	private JLabel lblRight;
	private JSpinner spinnerLeftBound;
	private JSpinner spinnerRightBound;

	/**
	 * Repainted whenever a bound spinner changes and at the end of every refreshCheckBoxes call.
	 */
	private SumVolPane svpPane;
	/**
	 * Replaced each time the contrast dialog opens, so applyNewContrast always reads the most
	 * recently opened dialog.
	 */
	private ContrastAdjusterPane contrastPane;

	private JLabel lblRange;

	/**
	 * Contrast range handed out by getContrastMin and getContrastMax; it starts at 0 to 255 to
	 * match the initial range label and changes only through the dialog's Apply button or a loaded
	 * preset.
	 */
	private int contMin = 0, contMax = 255;
	private JLabel lblRangeLabel;

	/**
	 * Held as a JPanel for layout, but the constructor and reinit only ever assign a CfgPane,
	 * which is what lets loadSettings and doContrastAdjustment cast it back to reach the volume.
	 */
	private JPanel cfgPanel;

	/**Constructor of main panel for GUI modes in Custom Segmentation mode.
	 * @Param contours  list of contours available in current volume
	 * @Param svp  SumVolPane instance for reference
	 */
	public CustomPane(CfgPane cfgPane, ArrayList<svpContour> contours, SumVolPane svp, SettingsPreset sp) {
		// The three-argument constructor must run first so every component and cfgPanel exist
		// before the preset overwrites their defaults.
		this(cfgPane, contours, svp);
		loadSettings(sp);
	}

	/**Constructor of main panel for GUI mode in Custom Segmentation mode.
	 * @Param contours  list of contours available in current volume
	 * @Param svp  SumVolPane instance for reference
	 */
	public CustomPane(CfgPane cfgPane, ArrayList<svpContour> contours, SumVolPane svp) {

		// Must be set before any spinner listener or refreshCheckBoxes call, since both repaint
		// it.
		this.svpPane = svp;

		//Get Number of contours
		numContours = contours.size();

		String[] contourNames = new String[numContours +1];
		// With three contours the array holds four slots, the names at 0 to 2 and the sentinel at
		// 3, and index 3 is what getModifySegment turns into -1.
		contourNames[numContours] = "New Contour"; //last option allows to generate a new contour

		//Fill string with contour names
		for(int i = 0; i < numContours; i++) {
			contourNames[i] = contours.get(i).getName();
		}

		setBackground(Color.LIGHT_GRAY);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, -30, 0, 7, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Only columns 0 and 3 take spare width, and only row 16, the config panel, takes spare
		// height.
		gridBagLayout.columnWeights = new double[]{1.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		lblContourToModify = new JLabel("Save result to:");
		GridBagConstraints gbc_lblContourToModify = new GridBagConstraints();
		gbc_lblContourToModify.anchor = GridBagConstraints.EAST;
		gbc_lblContourToModify.gridwidth = 2;
		gbc_lblContourToModify.insets = new Insets(0, 0, 5, 5);
		gbc_lblContourToModify.gridx = 0;
		gbc_lblContourToModify.gridy = 0;
		add(lblContourToModify, gbc_lblContourToModify);

		comboBoxModLayer = new JComboBox();
		comboBoxModLayer.setModel(new DefaultComboBoxModel(contourNames));
		// The listener is attached only after this selection, so choosing the default does not run
		// refreshCheckBoxes before the spinners it touches are created.
		comboBoxModLayer.setSelectedIndex(numContours); //"New Contour" should be the default selection

		comboBoxModLayer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshCheckBoxes();
			}
		});

		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.gridwidth = 4;
		gbc_comboBox.insets = new Insets(0, 0, 5, 0);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 2;
		gbc_comboBox.gridy = 0;
		add(comboBoxModLayer, gbc_comboBox);

		separator = new JSeparator();
		separator.setForeground(Color.DARK_GRAY);
		separator.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.gridwidth = 6;
		gbc_separator.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator.insets = new Insets(0, 0, 5, 0);
		gbc_separator.gridx = 0;
		gbc_separator.gridy = 1;
		add(separator, gbc_separator);

		JLabel lblBoundaries = new JLabel("Boundaries:");
		GridBagConstraints gbc_lblBoundaries = new GridBagConstraints();
		gbc_lblBoundaries.gridwidth = 3;
		gbc_lblBoundaries.insets = new Insets(0, 0, 5, 5);
		gbc_lblBoundaries.gridx = 0;
		gbc_lblBoundaries.gridy = 2;
		add(lblBoundaries, gbc_lblBoundaries);

		lblVerticalShift = new JLabel("Vertical Shift: ");
		GridBagConstraints gbc_lblVerticalShift = new GridBagConstraints();
		gbc_lblVerticalShift.gridwidth = 2;
		gbc_lblVerticalShift.insets = new Insets(0, 0, 5, 0);
		gbc_lblVerticalShift.gridx = 4;
		gbc_lblVerticalShift.gridy = 2;
		add(lblVerticalShift, gbc_lblVerticalShift);

		JLabel lblUpperBound = new JLabel("Upper Bound:");
		lblUpperBound.setToolTipText("The generated contour will be below this boundary.  ");
		GridBagConstraints gbc_lblUpperBound = new GridBagConstraints();
		gbc_lblUpperBound.insets = new Insets(0, 0, 5, 5);
		gbc_lblUpperBound.anchor = GridBagConstraints.EAST;
		gbc_lblUpperBound.gridx = 0;
		gbc_lblUpperBound.gridy = 3;
		add(lblUpperBound, gbc_lblUpperBound);

		// The same array is relabelled for both boundary boxes, so the sentinel sits at index
		// numContours there too and getAboveSegment and getBelowSegment map it to -1.
		contourNames[numContours] = "None"; //last option allows to select no boundary
		comboBoxUpperLayer = new JComboBox();
		comboBoxUpperLayer.setModel(new DefaultComboBoxModel(contourNames));
		//Initialize choice, "None" selected by default.
		comboBoxUpperLayer.setSelectedIndex(numContours);
		GridBagConstraints gbc_comboBoxUpperLayer = new GridBagConstraints();
		gbc_comboBoxUpperLayer.gridwidth = 3;
		gbc_comboBoxUpperLayer.insets = new Insets(0, 0, 5, 5);
		gbc_comboBoxUpperLayer.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxUpperLayer.gridx = 1;
		gbc_comboBoxUpperLayer.gridy = 3;
		add(comboBoxUpperLayer, gbc_comboBoxUpperLayer);

		textFieldUpperDisp = new JSpinner();
		// No minimum or maximum, so the shift can go negative; it steps by 10 and getPointsAbove
		// returns it unchanged.
		textFieldUpperDisp.setModel(new SpinnerNumberModel(new Integer(0), null, null, new Integer(10)));
		GridBagConstraints gbc_textFieldUpperDisp = new GridBagConstraints();
		gbc_textFieldUpperDisp.gridwidth = 2;
		gbc_textFieldUpperDisp.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldUpperDisp.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldUpperDisp.gridx = 4;
		gbc_textFieldUpperDisp.gridy = 3;
		add(textFieldUpperDisp, gbc_textFieldUpperDisp);

		JLabel lblLowerBound = new JLabel("Lower Bound:");
		lblLowerBound.setToolTipText("The generated contour will be above this boundary.  ");
		GridBagConstraints gbc_lblLowerBound = new GridBagConstraints();
		gbc_lblLowerBound.anchor = GridBagConstraints.EAST;
		gbc_lblLowerBound.insets = new Insets(0, 0, 5, 5);
		gbc_lblLowerBound.gridx = 0;
		gbc_lblLowerBound.gridy = 4;
		add(lblLowerBound, gbc_lblLowerBound);

		comboBoxLowerLayer = new JComboBox();
		comboBoxLowerLayer.setModel(new DefaultComboBoxModel(contourNames));
		//Initialize choice, "None" selected by default.
		comboBoxLowerLayer.setSelectedIndex(numContours);
		GridBagConstraints gbc_comboBoxLowerLayer = new GridBagConstraints();
		gbc_comboBoxLowerLayer.gridwidth = 3;
		gbc_comboBoxLowerLayer.insets = new Insets(0, 0, 5, 5);
		gbc_comboBoxLowerLayer.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxLowerLayer.gridx = 1;
		gbc_comboBoxLowerLayer.gridy = 4;
		add(comboBoxLowerLayer, gbc_comboBoxLowerLayer);

		textFieldLowerDisp = new JSpinner();
		// Shown as a positive-style value; getPointsBelow returns its negation and loadSettings
		// negates the stored value on the way in.
		textFieldLowerDisp.setModel(new SpinnerNumberModel(new Integer(0), null, null, new Integer(10)));
		GridBagConstraints gbc_textFieldLowerDisp = new GridBagConstraints();
		gbc_textFieldLowerDisp.gridwidth = 2;
		gbc_textFieldLowerDisp.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldLowerDisp.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldLowerDisp.gridx = 4;
		gbc_textFieldLowerDisp.gridy = 4;
		add(textFieldLowerDisp, gbc_textFieldLowerDisp);

		// Index of the last column, so a volume 512 wide gives 511; it is both the ceiling of the
		// bound spinners and the right bound's default, so the default span covers every column.
		int width = cfgPane.getOctVol().getOCTWidth() - 1;
		lblLeft = new JLabel("Left:");
		GridBagConstraints gbc_lblLeft = new GridBagConstraints();
		gbc_lblLeft.anchor = GridBagConstraints.EAST;
		gbc_lblLeft.insets = new Insets(0, 0, 5, 5);
		gbc_lblLeft.gridx = 0;
		gbc_lblLeft.gridy = 5;
		add(lblLeft, gbc_lblLeft);

		spinnerLeftBound = new JSpinner();
		spinnerLeftBound.setModel(new SpinnerNumberModel(0, 0, width, 1));
		// Each bound change repaints the SumVolPane so the view follows the spinner.
		spinnerLeftBound.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				svpPane.repaint();
			}
		});
		GridBagConstraints gbc_spinnerLeftBound = new GridBagConstraints();
		gbc_spinnerLeftBound.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinnerLeftBound.insets = new Insets(0, 0, 5, 5);
		gbc_spinnerLeftBound.gridx = 1;
		gbc_spinnerLeftBound.gridy = 5;
		add(spinnerLeftBound, gbc_spinnerLeftBound);

		lblRight = new JLabel("Right:");
		GridBagConstraints gbc_lblRight = new GridBagConstraints();
		gbc_lblRight.anchor = GridBagConstraints.EAST;
		gbc_lblRight.insets = new Insets(0, 0, 5, 5);
		gbc_lblRight.gridx = 2;
		gbc_lblRight.gridy = 5;
		add(lblRight, gbc_lblRight);

		spinnerRightBound = new JSpinner();
		spinnerRightBound.setModel(new SpinnerNumberModel(width, 0, width, 1));
		spinnerRightBound.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				svpPane.repaint();
			}
		});
		GridBagConstraints gbc_spinnerRightBound = new GridBagConstraints();
		gbc_spinnerRightBound.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinnerRightBound.insets = new Insets(0, 0, 5, 5);
		gbc_spinnerRightBound.gridx = 3;
		gbc_spinnerRightBound.gridy = 5;
		add(spinnerRightBound, gbc_spinnerRightBound);

		separator_1 = new JSeparator();
		separator_1.setForeground(Color.DARK_GRAY);
		separator_1.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_separator_1 = new GridBagConstraints();
		gbc_separator_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator_1.gridwidth = 6;
		gbc_separator_1.insets = new Insets(0, 0, 5, 0);
		gbc_separator_1.gridx = 0;
		gbc_separator_1.gridy = 6;
		add(separator_1, gbc_separator_1);

		JLabel lblFilters = new JLabel("Filters:");
		lblFilters.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblFilters = new GridBagConstraints();
		gbc_lblFilters.gridwidth = 3;
		gbc_lblFilters.insets = new Insets(0, 0, 5, 5);
		gbc_lblFilters.gridx = 0;
		gbc_lblFilters.gridy = 7;
		add(lblFilters, gbc_lblFilters);

		chckbxLinearGrad = new JCheckBox("Linear Grad.");
		chckbxLinearGrad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//linear gradient filter
				refreshCheckBoxes();
			}
		});
		chckbxLinearGrad.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_chckbxLinearGrad = new GridBagConstraints();
		gbc_chckbxLinearGrad.anchor = GridBagConstraints.WEST;
		gbc_chckbxLinearGrad.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxLinearGrad.gridx = 0;
		gbc_chckbxLinearGrad.gridy = 8;


		lblBase = new JLabel("Base:");
		GridBagConstraints gbc_lblBase = new GridBagConstraints();
		gbc_lblBase.anchor = GridBagConstraints.EAST;
		gbc_lblBase.insets = new Insets(0, 0, 5, 5);
		gbc_lblBase.gridx = 1;
		gbc_lblBase.gridy = 8;

		spinnerBase = new JSpinner();
		// Starts at e within 2 to 3.5 in steps of 0.05; the model holds doubles, which is what
		// lets getLinearGradBase cast the value to Double.
		spinnerBase.setModel(new SpinnerNumberModel(Math.E, 2, 3.5, 0.05));
		GridBagConstraints gbc_spinnerBase = new GridBagConstraints();
		gbc_spinnerBase.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinnerBase.insets = new Insets(0, 0, 5, 5);
		gbc_spinnerBase.gridx = 2;
		gbc_spinnerBase.gridy = 8;

		chckbxThreshold = new JCheckBox("Adjust Contrast...");
		chckbxThreshold.setBackground(Color.LIGHT_GRAY);
		chckbxThreshold.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The contrast dialog opens only when the box is ticked on; unticking keeps
				// contMin and contMax and only greys the range label through refreshCheckBoxes,
				// which runs in both cases.
				if(chckbxThreshold.isSelected())
					doContrastAdjustment();
				refreshCheckBoxes();
			}
		});
		GridBagConstraints gbc_chckbxThreshold = new GridBagConstraints();
		gbc_chckbxThreshold.anchor = GridBagConstraints.WEST;
		gbc_chckbxThreshold.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxThreshold.gridx = 0;
		gbc_chckbxThreshold.gridy = 8;
		add(chckbxThreshold, gbc_chckbxThreshold);

		lblRangeLabel = new JLabel("Range:");
		GridBagConstraints gbc_lblRangeLabel = new GridBagConstraints();
		gbc_lblRangeLabel.anchor = GridBagConstraints.EAST;
		gbc_lblRangeLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblRangeLabel.gridx = 1;
		gbc_lblRangeLabel.gridy = 8;
		add(lblRangeLabel, gbc_lblRangeLabel);

		// Initial text mirrors the default contMin and contMax; it is disabled until the contrast
		// box is ticked.
		lblRange = new JLabel(" 0 - 255");
		lblRange.setEnabled(false);
		GridBagConstraints gbc_lblRange = new GridBagConstraints();
		gbc_lblRange.anchor = GridBagConstraints.WEST;
		gbc_lblRange.gridwidth = 4;
		gbc_lblRange.insets = new Insets(0, 0, 5, 0);
		gbc_lblRange.gridx = 2;
		gbc_lblRange.gridy = 8;
		add(lblRange, gbc_lblRange);

		chckbxRectangularAverage = new JCheckBox("Rect. Avg.");
		chckbxRectangularAverage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshCheckBoxes();
			}
		});
		// The constraints object is created here but filled in and used only after the Gaussian
		// rows, placing the box at row 10.
		GridBagConstraints gbc_chckbxRectangularAverage = new GridBagConstraints();

		chckbxGaussian = new JCheckBox("Gaussian");
		chckbxGaussian.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshCheckBoxes();
			}
		});
		// Gaussian starts ticked, so the final refreshCheckBoxes call in the constructor leaves
		// the radius spinner enabled while the other filter parameters start disabled.
		chckbxGaussian.setSelected(true);
		chckbxGaussian.setToolTipText("Blur filter. (higher radius = more blur)  ");
		chckbxGaussian.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_chckbxGaussian = new GridBagConstraints();
		gbc_chckbxGaussian.anchor = GridBagConstraints.WEST;
		gbc_chckbxGaussian.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxGaussian.gridx = 0;
		gbc_chckbxGaussian.gridy = 9;
		add(chckbxGaussian, gbc_chckbxGaussian);

		JLabel lblNewLabel = new JLabel("Radius:");
		lblNewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 9;
		add(lblNewLabel, gbc_lblNewLabel);

		txtRadius = new JSpinner();
		// Radius defaults to 2 with a minimum of 0 and no maximum; getGRad casts it to Integer.
		txtRadius.setModel(new SpinnerNumberModel(new Integer(2), new Integer(0), null, new Integer(1)));
		GridBagConstraints gbc_txtRadius = new GridBagConstraints();
		gbc_txtRadius.insets = new Insets(0, 0, 5, 5);
		gbc_txtRadius.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtRadius.gridx = 2;
		gbc_txtRadius.gridy = 9;
		add(txtRadius, gbc_txtRadius);

		// With the defaults X = 9 and Y = 1 the area is (9 * 2 + 1) * (1 * 2 + 1) = 19 * 3 = 57
		// pixels.
		chckbxRectangularAverage.setToolTipText("Rectangular Average Filter.  Pixels will be assigned the average value of the pixels in rectangle which surrounds them.  (Area = (X * 2 + 1) * (Y * 2 + 1))");

		chckbxRectangularAverage.setBackground(Color.LIGHT_GRAY);
		gbc_chckbxRectangularAverage.anchor = GridBagConstraints.WEST;
		gbc_chckbxRectangularAverage.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxRectangularAverage.gridx = 0;
		gbc_chckbxRectangularAverage.gridy = 10;
		add(chckbxRectangularAverage, gbc_chckbxRectangularAverage);

		JLabel lblXAvg = new JLabel("X:");
		lblXAvg.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_lblXAvg = new GridBagConstraints();
		gbc_lblXAvg.anchor = GridBagConstraints.EAST;
		gbc_lblXAvg.insets = new Insets(0, 0, 5, 5);
		gbc_lblXAvg.gridx = 1;
		gbc_lblXAvg.gridy = 10;
		add(lblXAvg, gbc_lblXAvg);

		textFieldXAvg = new JSpinner();
		// Half-width default of 9 with a minimum of 0; the Y spinner below defaults to 1.
		textFieldXAvg.setModel(new SpinnerNumberModel(new Integer(9), new Integer(0), null, new Integer(1)));
		GridBagConstraints gbc_textFieldXAvg = new GridBagConstraints();
		gbc_textFieldXAvg.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldXAvg.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldXAvg.gridx = 2;
		gbc_textFieldXAvg.gridy = 10;
		add(textFieldXAvg, gbc_textFieldXAvg);

		JLabel lblYAvg = new JLabel("Y:");
		GridBagConstraints gbc_lblYAvg = new GridBagConstraints();
		gbc_lblYAvg.anchor = GridBagConstraints.EAST;
		gbc_lblYAvg.insets = new Insets(0, 0, 5, 5);
		gbc_lblYAvg.gridx = 3;
		gbc_lblYAvg.gridy = 10;
		add(lblYAvg, gbc_lblYAvg);

		textFieldYAvg = new JSpinner();
		textFieldYAvg.setModel(new SpinnerNumberModel(new Integer(1), new Integer(0), null, new Integer(1)));
		GridBagConstraints gbc_textFieldYAvg = new GridBagConstraints();
		gbc_textFieldYAvg.gridwidth = 2;
		gbc_textFieldYAvg.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldYAvg.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldYAvg.gridx = 4;
		gbc_textFieldYAvg.gridy = 10;
		add(textFieldYAvg, gbc_textFieldYAvg);

		chckbxLaplacian = new JCheckBox("Laplacian");
		chckbxLaplacian.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshCheckBoxes();
			}
		});
		chckbxLaplacian.setToolTipText("2nd order derivative filter, makes areas with changes in intensity brighter.  ");
		chckbxLaplacian.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_chckbxLaplacian = new GridBagConstraints();
		gbc_chckbxLaplacian.anchor = GridBagConstraints.WEST;
		gbc_chckbxLaplacian.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxLaplacian.gridx = 0;
		gbc_chckbxLaplacian.gridy = 12;

		JLabel lblStrength = new JLabel("Strength:");
		GridBagConstraints gbc_lblStrength = new GridBagConstraints();
		gbc_lblStrength.anchor = GridBagConstraints.EAST;
		gbc_lblStrength.insets = new Insets(0, 0, 5, 5);
		gbc_lblStrength.gridx = 1;
		gbc_lblStrength.gridy = 12;

		textFieldLapStrength = new JSpinner();
		// Strength defaults to 1 with a minimum of 0 and no maximum.
		textFieldLapStrength.setModel(new SpinnerNumberModel(new Integer(1), new Integer(0), null, new Integer(1)));
		GridBagConstraints gbc_textFieldLapStrength = new GridBagConstraints();
		gbc_textFieldLapStrength.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldLapStrength.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldLapStrength.gridx = 2;
		gbc_textFieldLapStrength.gridy = 12;

		separator_2 = new JSeparator();
		separator_2.setForeground(Color.DARK_GRAY);
		separator_2.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_separator_2 = new GridBagConstraints();
		gbc_separator_2.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator_2.gridwidth = 6;
		gbc_separator_2.insets = new Insets(0, 0, 5, 0);
		gbc_separator_2.gridx = 0;
		gbc_separator_2.gridy = 11;
		add(separator_2, gbc_separator_2);

		JLabel lblGradient = new JLabel("Gradient:");
		lblGradient.setToolTipText("Defines what type of boundary the segmentation algorithm will look for.  ");
		GridBagConstraints gbc_lblGradient = new GridBagConstraints();
		gbc_lblGradient.anchor = GridBagConstraints.EAST;
		gbc_lblGradient.insets = new Insets(0, 0, 5, 5);
		gbc_lblGradient.gridx = 0;
		gbc_lblGradient.gridy = 12;
		add(lblGradient, gbc_lblGradient);

		comboBoxGradient = new JComboBox();
		comboBoxGradient.setModel(new DefaultComboBoxModel(new String[] {"No Preference", "Dark Above Light", "Light Above Dark"}));
		// Index 1 is the default, which getGradient reports as GRADIENT_DARK_TO_LIGHT.
		comboBoxGradient.setSelectedIndex(1);
		GridBagConstraints gbc_comboBoxGradient = new GridBagConstraints();
		gbc_comboBoxGradient.gridwidth = 2;
		gbc_comboBoxGradient.insets = new Insets(0, 0, 5, 5);
		gbc_comboBoxGradient.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxGradient.gridx = 1;
		gbc_comboBoxGradient.gridy = 12;
		add(comboBoxGradient, gbc_comboBoxGradient);

		// The same object supplies the volume, for the bound maximum and the contrast dialog, and
		// is shown at row 16 across all six columns.
		cfgPanel = cfgPane; //config GUI
		GridBagConstraints gbc_cfgPanel = new GridBagConstraints();
		gbc_cfgPanel.gridwidth = 6;
		gbc_cfgPanel.insets = new Insets(0, 0, 0, 5);
		gbc_cfgPanel.fill = GridBagConstraints.BOTH;
		gbc_cfgPanel.gridx = 0;
		gbc_cfgPanel.gridy = 16;
		add(cfgPanel, gbc_cfgPanel);

		lblVerticalPenalty = new JLabel("Flatness:");
		GridBagConstraints gbc_lblVerticalPenalty = new GridBagConstraints();
		gbc_lblVerticalPenalty.anchor = GridBagConstraints.EAST;
		gbc_lblVerticalPenalty.insets = new Insets(0, 0, 5, 5);
		gbc_lblVerticalPenalty.gridx = 3;
		gbc_lblVerticalPenalty.gridy = 12;
		add(lblVerticalPenalty, gbc_lblVerticalPenalty);

		spinnerVP = new JSpinner();
		// Flatness runs from -1 to 10 in steps of 0.02, starting at 0; values below 0 are allowed,
		// and getVerticalPenalty casts the double model value to Double.
		spinnerVP.setModel(new SpinnerNumberModel((double) 0, -1, (double) 10, 0.02));
		GridBagConstraints gbc_spinnerVP = new GridBagConstraints();
		gbc_spinnerVP.gridwidth = 2;
		gbc_spinnerVP.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinnerVP.insets = new Insets(0, 0, 5, 0);
		gbc_spinnerVP.gridx = 4;
		gbc_spinnerVP.gridy = 12;
		add(spinnerVP, gbc_spinnerVP);

		btnLoadSettings = new JButton ("Load Settings...");
		// AbstractAction is used here only as an ActionListener; its actionPerformed opens a file
		// chooser and applies the chosen preset.
		btnLoadSettings.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				loadSettings();
			}
		});
		GridBagConstraints gbc_btnLoadSettings = new GridBagConstraints();
		gbc_btnLoadSettings.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnLoadSettings.gridwidth = 2;
		gbc_btnLoadSettings.insets = new Insets(0, 0, 5, 5);
		gbc_btnLoadSettings.gridx = 0;
		gbc_btnLoadSettings.gridy = 13;
		add(btnLoadSettings, gbc_btnLoadSettings);

		// No listener is attached in this class; getPreviewButton hands the button out so its
		// action is wired elsewhere.
		btnPreview = new JButton("Preview Segmentation");
		GridBagConstraints gbc_btnPreview = new GridBagConstraints();
		gbc_btnPreview.gridheight = 2;
		gbc_btnPreview.fill = GridBagConstraints.BOTH;
		gbc_btnPreview.gridwidth = 3;
		gbc_btnPreview.insets = new Insets(0, 0, 5, 0);
		gbc_btnPreview.gridx = 3;
		gbc_btnPreview.gridy = 13;
		add(btnPreview, gbc_btnPreview);

		btnSaveSettings = new JButton ("Save Settings...");
		btnSaveSettings.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveSettings();
			}
		});
		GridBagConstraints gbc_btnSaveSettings = new GridBagConstraints();
		gbc_btnSaveSettings.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnSaveSettings.gridwidth = 2;
		gbc_btnSaveSettings.insets = new Insets(0, 0, 5, 5);
		gbc_btnSaveSettings.gridx = 0;
		gbc_btnSaveSettings.gridy = 14;
		add(btnSaveSettings, gbc_btnSaveSettings);


		separator_3 = new JSeparator();
		separator_3.setForeground(Color.DARK_GRAY);
		separator_3.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_separator_3 = new GridBagConstraints();
		gbc_separator_3.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator_3.gridwidth = 6;
		gbc_separator_3.insets = new Insets(0, 0, 5, 0);
		gbc_separator_3.gridx = 0;
		gbc_separator_3.gridy = 15;
		add(separator_3, gbc_separator_3);

		// Runs last because it reads the save-target box and every filter checkbox, enables their
		// spinners and repaints svpPane, all of which must exist by now.
		refreshCheckBoxes();
	}

	/**Reloads the Custom Segmentation panel after reconfiguring.
	 * @Param contours  list of contours available in current volume
	 */
	public void reinit(CfgPane cfgPane, ArrayList<svpContour> contours) {
		// The current choices are captured before any model is replaced, because replacing a model
		// drops the boxes' selections; the snapshot is reapplied at the end of this method.
		SettingsPreset sp = new SettingsPreset(this, comboBoxUpperLayer, comboBoxLowerLayer);

		//Get Number of contours
		numContours = contours.size();

		String[] contourNames = new String[numContours +1];
		contourNames[numContours] = "New Contour"; //last option allows to generate a new contour

		//Fill string with contour names
		for(int i = 0; i < numContours; i++) {
			contourNames[i] = contours.get(i).getName();
		}

		//Update each combobox
		comboBoxModLayer.setModel(new DefaultComboBoxModel(contourNames));
		//Initialize choice, "New Contour" selected by default.
		comboBoxModLayer.setSelectedIndex(numContours);

		contourNames[numContours] = "None"; //last option allows to select no boundary
		// The boundary boxes get no explicit selection here; the closing loadSettings call
		// reselects them from the snapshot.
		comboBoxUpperLayer.setModel(new DefaultComboBoxModel(contourNames));

		comboBoxLowerLayer.setModel(new DefaultComboBoxModel(contourNames));

		// The panel of the previous volume is taken out before the given one goes in at row 16.
		remove(cfgPanel);
		cfgPanel = cfgPane; //config GUI
		GridBagConstraints gbc_cfgPanel = new GridBagConstraints();
		gbc_cfgPanel.gridwidth = 6;
		gbc_cfgPanel.insets = new Insets(0, 0, 0, 5);
		gbc_cfgPanel.fill = GridBagConstraints.BOTH;
		gbc_cfgPanel.gridx = 0;
		gbc_cfgPanel.gridy = 16;
		add(cfgPanel, gbc_cfgPanel);

		// Boundaries are matched by name in the new lists, so a contour that moved to another
		// index is still found, and one that is gone falls back to "None" with a message; the
		// bound spinner maxima are also reset to the new volume's width.
		loadSettings(sp);
	}

	public void saveSettings() {
		// An empty relative path resolves to the working directory, so the chooser opens in its
		// presets folder.
		Path currentRelativePath = Paths.get("");
		String path = currentRelativePath.toAbsolutePath().toString();
		File file;
		JFileChooser fc = new JFileChooser(new File(path + "/presets/"));
		fc.setFileFilter(new FileNameExtensionFilter("Serialized Object (*.ser)", "ser"));
		int returnVal = fc.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION){
			// Adds the extension when it is missing: a chosen name "retina" is saved as
			// "retina.ser", while "retina.ser" is kept as is.
			if(!fc.getSelectedFile().getAbsolutePath().endsWith(".ser")) {
				file = new File(fc.getSelectedFile().getAbsolutePath().concat(".ser"));
			} else {
				file = fc.getSelectedFile();
			}

			// The streams are closed whether or not writing fails, and a failure is shown.
			try (FileOutputStream fout = new FileOutputStream(file);
					ObjectOutputStream out = new ObjectOutputStream(fout)) {
				// The preset is built only after the file has opened, so it captures the settings
				// as they are at save time.
				SettingsPreset sp = new SettingsPreset(this, comboBoxUpperLayer, comboBoxLowerLayer);
				out.writeObject(sp);
				// Success is reported only on the console; only a failure shows a dialog.
				System.out.println("Custom segmentation settings saved in " + file.getName());
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "Settings could not be saved in " + file.getName() + ": " + e.getMessage());
			}
		}
	}

	public void loadSettings() {
		Path currentRelativePath = Paths.get("");
		String path = currentRelativePath.toAbsolutePath().toString();
		File file;
		JFileChooser fc = new JFileChooser(new File(path + "/presets/"));
		fc.setFileFilter(new FileNameExtensionFilter("Serialized Object (*.ser)", "ser"));
		int returnVal = fc.showOpenDialog(this);
		// Cancelling the dialog does nothing; an approved file goes to the path version, which
		// handles all read errors.
		if (returnVal == JFileChooser.APPROVE_OPTION){
			file = fc.getSelectedFile();
			loadSettings(file.getAbsolutePath());
		}
	}

	public void loadSettings(String filename) {
		// A missing file, a corrupt stream, a class rejected by the filter or another top-level
		// object is only printed to the console, and the current settings are left unchanged.
		try (FileInputStream fileIn = new FileInputStream(filename);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
			// ObjectInputStream accepts the filter only before the first readObject, so this line
			// has to precede the read below.
			in.setObjectInputFilter(PRESET_FILTER);
			SettingsPreset sp = (SettingsPreset) in.readObject();
			// The preset is applied only after a complete, filtered read, so a failed read never
			// changes any component.
			loadSettings(sp);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}
	}

	public void loadSettings(SettingsPreset preset) {
		//Settings that can be loaded:
		//upper segment (position and name)
		//lower segment (position and name)
		//distance above/below
		//left/right bounds
		//filter toggles and their parameters
		//gradient settings
		boolean layerFound = setSelectedLayer(comboBoxUpperLayer, preset.upperName, preset.upperIndex);
		if(!layerFound) {
			JOptionPane.showMessageDialog(this, "Upper boundary, named '"+ preset.upperName + "', was not found. Please select manually.");
		}
		layerFound = setSelectedLayer(comboBoxLowerLayer, preset.lowerName, preset.lowerIndex);
		if(!layerFound) {
			JOptionPane.showMessageDialog(this, "Lower boundary, named '"+ preset.lowerName + "', was not found. Please select manually.");
		}
		textFieldUpperDisp.setValue(preset.upperShift);
		// A stored lower shift of -10 appears as 10 in the spinner, and getPointsBelow turns that
		// 10 back into -10.
		textFieldLowerDisp.setValue(preset.lowerShift * -1);
		// Bounds saved on a wider volume are cut to this volume's last column, which is also the
		// most the spinners step to.
		int last = ((CfgPane) cfgPanel).getOctVol().getOCTWidth() - 1;
		((SpinnerNumberModel) spinnerLeftBound.getModel()).setMaximum(last);
		((SpinnerNumberModel) spinnerRightBound.getModel()).setMaximum(last);
		// For a preset with a right bound of 1023 loaded on a volume 512 wide, last is 511, so the
		// right spinner is set to 511 and the new maximum matches it.
		spinnerLeftBound.setValue(Math.min(preset.leftBound, last));
		spinnerRightBound.setValue(Math.min(preset.rightBound, last));

		// JCheckBox.setSelected does not fire ActionListeners, so loading a preset with contrast
		// on does not open the contrast dialog; the enabled states are brought in line by
		// refreshCheckBoxes at the end.
		chckbxLinearGrad.setSelected(preset.linearF);
		chckbxGaussian.setSelected(preset.gaussian);
		chckbxThreshold.setSelected(preset.threshold);
		chckbxRectangularAverage.setSelected(preset.rectAvg);
		chckbxLaplacian.setSelected(preset.laplacian);
		spinnerBase.setValue(preset.linearFBase);
		txtRadius.setValue(preset.gaussianRad);
		// The range is restored straight from the preset, and the label is rewritten in the same "
		// min - max" form that applyNewContrast uses.
		contMin = preset.contrastMin;
		contMax = preset.contrastMax;
		lblRange.setText(" " + contMin + " - " + contMax);
		textFieldXAvg.setValue(preset.rectAvgX);
		textFieldYAvg.setValue(preset.rectAvgY);
		textFieldLapStrength.setValue(preset.lapStrength);
		spinnerVP.setValue(preset.verticalPen);

		// This maps the stored gradient code back to a combo index: GRADIENT_ANY gives 0,
		// GRADIENT_DARK_TO_LIGHT gives 1, and any other value gives 2. It is the inverse of
		// getGradient, so the two must stay in step.
		int gradientType = preset.gradient;
		if(gradientType == CWeightedGraph.GRADIENT_ANY) {
			comboBoxGradient.setSelectedIndex(0);
		} else if(gradientType == CWeightedGraph.GRADIENT_DARK_TO_LIGHT){
			comboBoxGradient.setSelectedIndex(1);
		} else {
			comboBoxGradient.setSelectedIndex(2);
		}

		// Brings the enabled states in line with the checkboxes just set and repaints the
		// SumVolPane.
		refreshCheckBoxes();
	}

	/**
	 * Selects the entry for a saved boundary, trying the saved index first and then a scan by
	 * name. For example, a preset holding "B" at index 2, applied to a box now listing A, B, None,
	 * finds "None" at index 2, so the scan selects index 1 and returns true.
	 */
	private boolean setSelectedLayer(JComboBox box, String layerName, int index) {
		Object layer = box.getItemAt(index);
		// The match is on the whole name, so a name inside another contour's name does not select
		// that contour. getItemAt returns null for an index that is out of range, which sends the
		// lookup to the name search.
		if(layer != null && (layer.toString().equals(layerName))) {
			box.setSelectedIndex(index);
			return true;
		} else {
			// The scan stops at the first equal name, so with duplicate contour names the lowest
			// index wins.
			for (int i = 0; i < box.getItemCount(); i++) {
				if(box.getItemAt(i).toString().equals(layerName)) {
					box.setSelectedIndex(i);
					return true;
				}
			}
		}
		//fall back to the last item ("None")
		box.setSelectedIndex(box.getItemCount() - 1);
		// False tells loadSettings to warn the user; this method is only called with the boundary
		// boxes, whose last entry is "None".
		return false;
	}

	/**
	 * Each call builds a fresh window on the volume's current frame; closing it without pressing
	 * Apply disposes it and leaves contMin and contMax unchanged.
	 */
	private void doContrastAdjustment() {
		JFrame cFrame = new JFrame("Adjust Contrast for segmentation process");
		contrastPane = new ContrastAdjusterPane(((CfgPane) cfgPanel).getOctVol().getCurrentFrame(), cFrame);
		contrastPane.getBtnApply().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyNewContrast();
			}
		});
		cFrame.pack();
		cFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		cFrame.setVisible(true);
	}

	private void applyNewContrast() {
		// Copies the dialog's chosen range; a minimum of 30 and a maximum of 200 make the label
		// read " 30 - 200".
		contMin = contrastPane.getMin();
		contMax = contrastPane.getMax();
		lblRange.setText(" " + contMin + " - " + contMax);
		contrastPane.close();
	}

	/**
	 * Runs after every checkbox action, every save-target change, each preset load and the end of
	 * construction, keeping each parameter spinner enabled exactly when its filter is ticked.
	 */
	private void refreshCheckBoxes() {
		//if no contour is being modified, boundary settings are disabled.
		boolean newContour = comboBoxModLayer.getSelectedItem().toString().equals("New Contour");
		spinnerLeftBound.setEnabled(!newContour);
		spinnerRightBound.setEnabled(!newContour);

		//linear gradient filter
		spinnerBase.setEnabled(linearGradIsChecked());

		//blur filter.
		txtRadius.setEnabled(gaussianIsChecked());

		lblRange.setEnabled(thresholdIsChecked());

		//rectangular average filter
		textFieldXAvg.setEnabled(RectIsChecked());
		textFieldYAvg.setEnabled(RectIsChecked());

		//Laplace filter
		textFieldLapStrength.setEnabled(laplacianIsChecked());

		svpPane.repaint();
	}

	public JButton getPreviewButton() {
		return btnPreview;
	}

	public boolean linearGradIsChecked() {
		return chckbxLinearGrad.isSelected();
	}

	public boolean gaussianIsChecked() {
		return chckbxGaussian.isSelected();
	}

	public boolean thresholdIsChecked() {
		return chckbxThreshold.isSelected();
	}

	public boolean RectIsChecked() {
		return chckbxRectangularAverage.isSelected();
	}

	public boolean laplacianIsChecked() {
		return chckbxLaplacian.isSelected();
	}

	public double getLinearGradBase() {
		return (Double) spinnerBase.getValue();
	}

	public int getGRad() {
		return (Integer) txtRadius.getValue();
	}

	public int getRectX() {
		return (Integer) textFieldXAvg.getValue();
	}

	public int getRectY() {
		return (Integer) textFieldYAvg.getValue();
	}

	public int getLapStrength() {
		return (Integer) textFieldLapStrength.getValue();
	}

	/**
	 * Goes through the spinner, so the change listener repaints the SumVolPane as it does for a
	 * manual edit.
	 */
	public void setLeftBound(int x) {
		spinnerLeftBound.setValue(x);
	}

	public void setRightBound(int x) {
		spinnerRightBound.setValue(x);
	}

	public int getLeftBound() {
		// The cast holds because the bound models were built from ints.
		return (Integer) spinnerLeftBound.getValue();
	}

	public int getRightBound() {
		return (Integer) spinnerRightBound.getValue();
	}

	/**Get the contour that the generated surface will be added to.
	 * @return the contour that can be modified or -1 if a new contour should be added.
	 */
	public int getModifySegment() {
		// With three contours, index 3 is "New Contour" and gives -1, while index 1 gives 1.
		int index = comboBoxModLayer.getSelectedIndex();
		if(index == numContours) return -1; //last combobox item is make new contour...
		return index;
	}

	/** @return surface above segment that algorithm can placed below.
	 */
	public int getAboveSegment() {
		// Also -1 when nothing is selected, since getSelectedIndex then returns -1 itself.
		int index = comboBoxUpperLayer.getSelectedIndex();
		if(index == numContours) return -1; //last combobox item is none (no boundary)
		return index;
	}

	/** @return surface below segment that algorithm can placed above.
	 */
	public int getBelowSegment() {
		int index = comboBoxLowerLayer.getSelectedIndex();
		if(index == numContours) return -1; //last combobox item is none (no boundary)
		return index;
	}

	/** @return maximum distance the algorithm can place the generated surface below the above segment.
	 */
	public int getPointsAbove() {
		// The spinner has no bounds, so this can be negative as well as positive.
		return (Integer) textFieldUpperDisp.getValue();
	}

	/** @return maximum distance the algorithm can place the generated surface above the below segment.
	 */
	public int getPointsBelow() {
		// A spinner value of 20 gives -20, and a value of -5 gives 5.
		return -1 * (Integer) textFieldLowerDisp.getValue();
	}

	/** @return penalty/reward for having y values change from one x pixel to the next, a higher penalty will make a flatter surface
	 */
	public double getVerticalPenalty() {
		return (Double) spinnerVP.getValue();
	}

	/**
	 * This turns the combo index into the gradient code the segmentation uses. Index 0 gives
	 * GRADIENT_ANY, index 1 GRADIENT_DARK_TO_LIGHT, and anything else GRADIENT_LIGHT_TO_DARK.
	 * loadSettings(SettingsPreset) relies on this same mapping.
	 */
	public int getGradient() {
		int gradientType = comboBoxGradient.getSelectedIndex();
		if(gradientType == 0) {
			return CWeightedGraph.GRADIENT_ANY; //no preference
		} else if(gradientType == 1){
			return CWeightedGraph.GRADIENT_DARK_TO_LIGHT; //dark above light
		} else {
			return CWeightedGraph.GRADIENT_LIGHT_TO_DARK; //light above dark
		}
	}

	public int getContrastMin() {
		// Kept when the contrast box is unticked, so this value alone does not show whether
		// contrast adjustment is switched on.
		return contMin;
	}

	public int getContrastMax() {
		// Defaults to 255 until a dialog's Apply or a loaded preset changes it.
		return contMax;
	}
}

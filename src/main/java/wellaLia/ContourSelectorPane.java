/*
 * Lets the user pick two entries from a list of contours in a modal OK/Cancel dialog and returns
 * their positions in that list. selectContours builds the panel, whose init fills two combo boxes
 * with the contours' names in list order and preselects the first and second entries. It then
 * shows the panel through JOptionPane and, only on OK, reads both selections through
 * getSelectedContours.
 */
package wellaLia;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import valnovex.svpContour;

public class ContourSelectorPane extends JPanel {

	JComboBox comboBoxA, comboBoxB;

	JButton okButton;

	/**
	 * Returns {indexA, indexB} as positions in contours, or null when fewer than two contours are
	 * given or the dialog is cancelled or closed; with three contours and untouched defaults the
	 * result is {0, 1}. Both indices can be equal if the same name is picked twice.
	 */
	public static int[] selectContours(Frame parentFrame, ArrayList<svpContour> contours) {

		// At least two contours are needed because the second box preselects index 1, and
		// setSelectedIndex throws on a one-entry model.
		if ((contours == null) || (contours.size() < 2)) {
			return null;
		}

		ContourSelectorPane cPane = new ContourSelectorPane(parentFrame, contours);
		// showConfirmDialog blocks until the user answers, so the selections read afterwards are
		// the final ones.
		int result = JOptionPane.showConfirmDialog(parentFrame, cPane,
				"Please choose which contours to use", JOptionPane.OK_CANCEL_OPTION);

		if (result == JOptionPane.OK_OPTION) {
			return cPane.getSelectedContours();
		}

		// CANCEL clicked or window closed
		return null;

	}

	public ContourSelectorPane(Frame parentFrame, ArrayList<svpContour> contours) {
		super();
		init(contours);
	}

	private void init(ArrayList<svpContour> contours) {

		// Names are copied in list order, so combo box index i matches contours.get(i), which is
		// what getSelectedContours relies on.
		int numContours = contours.size();
		String[] contourNames = new String[numContours];

		for(int i = 0; i < numContours; i++) {
			contourNames[i] = contours.get(i).getName();
		}

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[3];
		gridBagLayout.rowHeights = new int[3];
		gridBagLayout.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		// The label spans both columns of row 0, above the two boxes in row 1.
		JLabel lblChoseWhichContours = new JLabel("Choose which contours to use:");
		GridBagConstraints gbc_lblChoseWhichContours = new GridBagConstraints();
		gbc_lblChoseWhichContours.gridwidth = 2;
		gbc_lblChoseWhichContours.insets = new Insets(0, 0, 5, 0);
		gbc_lblChoseWhichContours.anchor = GridBagConstraints.WEST;
		gbc_lblChoseWhichContours.gridx = 0;
		gbc_lblChoseWhichContours.gridy = 0;
		add(lblChoseWhichContours, gbc_lblChoseWhichContours);

		comboBoxA = new JComboBox();
		// Each box gets its own model over the same name array, so choosing in one box leaves the
		// other's selection alone.
		comboBoxA.setModel(new DefaultComboBoxModel(contourNames));
		comboBoxA.setSelectedIndex(0);
		GridBagConstraints gbc_comboBoxA = new GridBagConstraints();
		gbc_comboBoxA.insets = new Insets(0, 0, 0, 5);
		gbc_comboBoxA.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxA.gridx = 0;
		gbc_comboBoxA.gridy = 1;
		add(comboBoxA, gbc_comboBoxA);

		comboBoxB = new JComboBox();
		comboBoxB.setModel(new DefaultComboBoxModel(contourNames));
		comboBoxB.setSelectedIndex(1);
		GridBagConstraints gbc_comboBoxB = new GridBagConstraints();
		gbc_comboBoxB.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxB.gridx = 1;
		gbc_comboBoxB.gridy = 1;
		add(comboBoxB, gbc_comboBoxB);
		
		okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		GridBagConstraints gbc_okButton = new GridBagConstraints();
		gbc_okButton.anchor = GridBagConstraints.EAST;
		gbc_okButton.gridx = 1;
		gbc_okButton.gridy = 2;
	}

	/**
	 * Returns a new array, first box then second; an entry is -1 if that box has no selection.
	 */
	public int[] getSelectedContours() {
		return new int[] {comboBoxA.getSelectedIndex(), comboBoxB.getSelectedIndex()};
	}

}

/*
 * Takes a snapshot of the segmentation settings from a CustomPane, plus the displayed text of the
 * two chosen contours, in final fields. The object is serialized with Java's default mechanism,
 * which writeObject and readObject just delegate to.
 */
package wellaLia;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComboBox;

public class SettingsPreset implements Serializable {

	private static final long serialVersionUID = 1079222469638476469L;
	/**
	 * upperName and lowerName are the combo box texts, while upperIndex and lowerIndex come from
	 * the pane's above and below segment settings; the two are read separately and nothing here
	 * checks that they agree.
	 */
	final String upperName;
	final int upperIndex, upperShift, lowerShift;
	final String lowerName;
	final int lowerIndex, leftBound, rightBound;
	final boolean linearF;
	final double linearFBase;
	final boolean gaussian;
	final int gaussianRad;
	final boolean threshold;
	final int contrastMin,contrastMax;
	final boolean rectAvg;
	final int rectAvgX, rectAvgY;
	final boolean laplacian;
	final int lapStrength;
	final int gradient;
	final double verticalPen;

	/**
	 * Both combo boxes need a selection, since a null selected item makes toString throw. Each
	 * value is read once here, so later edits in the pane leave the preset unchanged.
	 */
	public SettingsPreset(CustomPane pane, JComboBox upper, JComboBox lower) {
		upperName = upper.getSelectedItem().toString();
		upperIndex = pane.getAboveSegment();
		upperShift = pane.getPointsAbove();
		lowerName = lower.getSelectedItem().toString();
		lowerIndex = pane.getBelowSegment();
		lowerShift = pane.getPointsBelow();
		leftBound = pane.getLeftBound();
		rightBound = pane.getRightBound();
		linearF = pane.linearGradIsChecked();
		linearFBase = pane.getLinearGradBase();
		gaussian = pane.gaussianIsChecked();
		gaussianRad = pane.getGRad();
		threshold = pane.thresholdIsChecked();
		contrastMin = pane.getContrastMin();
		contrastMax = pane.getContrastMax();
		rectAvg = pane.RectIsChecked();
		rectAvgX = pane.getRectX();
		rectAvgY = pane.getRectY();
		laplacian = pane.laplacianIsChecked();
		lapStrength = pane.getLapStrength();
		gradient = pane.getGradient();
		verticalPen = pane.getVerticalPenalty();
	}

	/**
	 * The default write covers every non-transient field; all fields here are primitives or
	 * Strings.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
	}
}

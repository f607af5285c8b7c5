package wellaLia;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * Least-squares polynomial fit of y over x. The x values are mapped onto -1..1 before fitting, so
 * high degrees over a whole frame width stay well conditioned.
 */
public class PolynomialRegression {
	private final PolynomialFunction poly;
	private final double xCenter, xScale;

	public PolynomialRegression(double[] x, double[] y, int degree) {
		// Only x is scanned, so y must be at least as long as x.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double v : x) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		xCenter = (max + min) / 2;
		// If every x is equal, a scale of 1 avoids dividing by zero. Example: x from 0 to 640
		// gives center 320 and scale 320, so 0 maps to -1 and 640 to 1.
		xScale = max > min ? (max - min) / 2 : 1;
		WeightedObservedPoints points = new WeightedObservedPoints();
		for (int i = 0; i < x.length; i++) {
			points.add((x[i] - xCenter) / xScale, y[i]);
		}
		poly = new PolynomialFunction(PolynomialCurveFitter.create(degree).fit(points.toList()));
	}

	public double predict(double x) {
		// The fitted coefficients apply to mapped x, so predict must map x the same way.
		return poly.value((x - xCenter) / xScale);
	}
}

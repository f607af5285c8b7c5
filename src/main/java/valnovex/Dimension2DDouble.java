package valnovex;

/**
 * A width and height held as doubles, used for scan dimensions and ratios.
 */
public class Dimension2DDouble {
	/**
	 * Both fields are public and unchecked, so any holder can change a shared instance.
	 */
	public double width;
	public double height;

	public Dimension2DDouble(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "Dimension2DDouble[width=" + width + ",height=" + height + "]";
	}
}

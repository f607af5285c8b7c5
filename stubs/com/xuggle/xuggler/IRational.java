// Stand-in for Xuggle's IRational (outside code that no registry serves).
package com.xuggle.xuggler;

public class IRational {
	private final double value;

	private IRational(double value) {
		this.value = value;
	}

	public static IRational make(double value) {
		return new IRational(value);
	}

	public double getDouble() {
		return value;
	}
}

// Stand-in for Xuggle's IError (outside code that no registry serves).
package com.xuggle.xuggler;

public class IError {
	private final String description;

	public IError(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}

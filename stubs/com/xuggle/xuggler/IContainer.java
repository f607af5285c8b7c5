// Stand-in for Xuggle's IContainer (outside code that no registry serves).
package com.xuggle.xuggler;

public class IContainer {
	private final long frames;

	public IContainer(long frames) {
		this.frames = frames;
	}

	/** The video stream; its duration is the frame count of the file. */
	public IStream getStream(int index) {
		// The index is ignored, unlike Xuggle.
		return new IStream(frames);
	}
}

// Stand-in for Xuggle's IStream (outside code that no registry serves).
package com.xuggle.xuggler;

public class IStream {
	private final long duration;

	public IStream(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}
}

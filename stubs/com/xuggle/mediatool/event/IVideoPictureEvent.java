// Stand-in for Xuggle's IVideoPictureEvent (outside code that no registry serves).
package com.xuggle.mediatool.event;

import java.awt.image.BufferedImage;

public class IVideoPictureEvent {
	private final BufferedImage image;

	public IVideoPictureEvent(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}
}

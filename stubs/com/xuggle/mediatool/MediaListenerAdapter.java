// Stand-in for Xuggle's MediaListenerAdapter (outside code that no registry serves).
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IVideoPictureEvent;

public class MediaListenerAdapter {

	/** Called for each video frame read or written; does nothing unless overridden. */
	public void onVideoPicture(IVideoPictureEvent event) {
	}
}

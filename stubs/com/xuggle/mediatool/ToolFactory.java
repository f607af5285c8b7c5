// Stand-in for Xuggle's ToolFactory (outside code that no registry serves); it hands on to
// javacv's FFmpeg grabber and recorder.
package com.xuggle.mediatool;

public class ToolFactory {

	public static IMediaReader makeReader(String url) {
		return new IMediaReader(url);
	}

	public static IMediaWriter makeWriter(String url) {
		return new IMediaWriter(url);
	}
}

// Stand-in for Xuggle's IMediaReader (outside code that no registry serves): decodes video
// frames through javacv's FFmpegFrameGrabber.
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

public class IMediaReader {
	private final String url;
	private final List<MediaListenerAdapter> listeners = new ArrayList<>();
	private final Java2DFrameConverter converter = new Java2DFrameConverter();
	private FFmpegFrameGrabber grabber;
	private int imageType = BufferedImage.TYPE_3BYTE_BGR;

	IMediaReader(String url) {
		this.url = url;
	}

	public void setBufferedImageTypeToGenerate(int type) {
		imageType = type;
	}

	public void addListener(MediaListenerAdapter listener) {
		listeners.add(listener);
	}

	/**
	 * Decodes the next video frame and hands it to every listener. Returns null while frames
	 * remain, and an error at the end of the file or when the file cannot be read.
	 */
	public IError readPacket() {
		try {
			if (grabber == null) {
				grabber = new FFmpegFrameGrabber(url);
				grabber.start();
			}
			// Each call decodes one whole video frame and skips audio, where Xuggle's readPacket
			// reads a single packet of any stream.
			Frame frame = grabber.grabImage();
			if (frame == null)
				return new IError("end of file");
			// The converter reuses its image, so each frame is drawn into one of its own.
			BufferedImage decoded = converter.convert(frame);
			BufferedImage image = new BufferedImage(decoded.getWidth(), decoded.getHeight(), imageType);
			image.getGraphics().drawImage(decoded, 0, 0, null);
			IVideoPictureEvent event = new IVideoPictureEvent(image);
			for (MediaListenerAdapter listener : listeners)
				listener.onVideoPicture(event);
			return null;
		} catch (FrameGrabber.Exception e) {
			return new IError(e.getMessage());
		}
	}

	/** The container of the file being read; its stream duration is the frame count. */
	public IContainer getContainer() {
		return new IContainer(grabber.getLengthInFrames());
	}

	public void close() {
		try {
			if (grabber != null)
				grabber.release();
		} catch (FrameGrabber.Exception e) {
			throw new RuntimeException(e);
		}
	}
}

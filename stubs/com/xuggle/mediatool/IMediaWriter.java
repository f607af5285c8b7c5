// Stand-in for Xuggle's IMediaWriter (outside code that no registry serves): encodes video
// frames through javacv's FFmpegFrameRecorder.
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

public class IMediaWriter {
	private final String url;
	private final List<MediaListenerAdapter> listeners = new ArrayList<>();
	private final Java2DFrameConverter converter = new Java2DFrameConverter();
	private FFmpegFrameRecorder recorder;

	IMediaWriter(String url) {
		this.url = url;
	}

	public void addListener(MediaListenerAdapter listener) {
		listeners.add(listener);
	}

	/** Opens the file with its one video stream: AVI container, given codec, BGR pixels. */
	public int addVideoStream(int inputIndex, int streamId, ICodec.ID codec, IRational frameRate,
			int width, int height) {
		recorder = new FFmpegFrameRecorder(url, width, height);
		// The container is always AVI, whatever the file name, where Xuggle picks it from the
		// name.
		recorder.setFormat("avi");
		recorder.setVideoCodec(codec.ffmpegId);
		recorder.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
		recorder.setFrameRate(frameRate.getDouble());
		try {
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			throw new RuntimeException(e);
		}
		return 0;
	}

	/** Writes one frame, then tells every listener that it was written. */
	public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
		try {
			recorder.setTimestamp(timeUnit.toMicros(timeStamp));
			recorder.record(converter.convert(image));
		} catch (FrameRecorder.Exception e) {
			throw new RuntimeException(e);
		}
		IVideoPictureEvent event = new IVideoPictureEvent(image);
		for (MediaListenerAdapter listener : listeners)
			listener.onVideoPicture(event);
	}

	public void close() {
		try {
			recorder.stop();
			recorder.release();
		} catch (FrameRecorder.Exception e) {
			throw new RuntimeException(e);
		}
	}
}

// Stand-in for Xuggle's ICodec (outside code that no registry serves): codec ids mapped to
// FFmpeg's.
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avcodec;

public class ICodec {

	public enum ID {
		/**
		 * Only raw video here, where Xuggle's ID lists many codecs.
		 */
		CODEC_ID_RAWVIDEO(avcodec.AV_CODEC_ID_RAWVIDEO);

		public final int ffmpegId;

		ID(int ffmpegId) {
			this.ffmpegId = ffmpegId;
		}
	}
}

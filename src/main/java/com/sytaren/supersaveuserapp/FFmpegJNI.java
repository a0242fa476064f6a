/*
 * Wraps one static libavcodec H.264 encoder behind synchronized static methods that share its
 * state. videoEncoderInit opens the encoder for a fixed frame size. videoEncode converts each NV21
 * buffer into the encoder's planar YUV420P frame and returns at most one packet, and
 * videoEncoderDelete frees the context, frame and packet. Calls must go init, then encode as often
 * as needed, then delete. Encode returns null before init, after delete or after a failed init.
 */
package com.sytaren.supersaveuserapp;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import android.util.Log;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

/**
 * Replaces the native FFmpeg JNI library: the same static calls, written in Java over the FFmpeg
 * libraries that org.bytedeco:ffmpeg ships. Encodes the camera's NV21 preview frames as H.264.
 * One encoder at a time, used from the encoding thread.
 */
public class FFmpegJNI {
	static final String TAG = "FFmpegJNI";

	/**
	 * Gives a time base of 1/24 s per pts step and a key frame every 24 frames, about one each
	 * second.
	 */
	private static final int FRAME_RATE = 24;

	private static AVCodecContext s_context = null;
	private static AVFrame s_frame = null;
	private static AVPacket s_packet = null;
	private static long s_pts = 0;

	public static synchronized void videoEncoderInit(int width, int height) {
		// Frees any previous encoder first, so calling init again for a new size does not leak the
		// old one.
		videoEncoderDelete();

		AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_H264);
		// After the delete above, s_context is still null here, so later encode calls return null.
		if (codec == null) {
			Log.e(TAG, "no H.264 encoder");
			return;
		}
		s_context = avcodec_alloc_context3(codec);
		s_context.width(width);
		s_context.height(height);
		s_context.pix_fmt(AV_PIX_FMT_YUV420P);
		s_context.time_base(av_make_q(1, FRAME_RATE));
		s_context.framerate(av_make_q(FRAME_RATE, 1));
		s_context.gop_size(FRAME_RATE);
		// No B-frames, so the encoder never reorders frames and packets keep the input order.
		s_context.max_b_frames(0);
		s_context.bit_rate(500000);
		int ret = avcodec_open2(s_context, codec, (AVDictionary) null);
		if (ret < 0) {
			Log.e(TAG, "failed to open the encoder: " + ret);
			videoEncoderDelete();
			return;
		}

		s_frame = av_frame_alloc();
		s_frame.format(AV_PIX_FMT_YUV420P);
		s_frame.width(width);
		s_frame.height(height);
		// Allocates the three planes with the codec's own line sizes, which may exceed the width;
		// the copy loops below step by linesize for that reason.
		av_frame_get_buffer(s_frame, 0);
		s_packet = av_packet_alloc();
		s_pts = 0;
	}

	/**
	 * Returns the encoded frame, or null while the encoder holds it back or on an error. Sets the
	 * parameter's size and frameType: 0 for a key frame, 1 for any other.
	 */
	public static synchronized byte[] videoEncode(byte[] frame, VideoEncodingThread.EncodingParameter parameter) {
		if (s_context == null) {
			return null;
		}
		int width = s_context.width();
		int height = s_context.height();
		// NV21 holds width*height luma bytes plus half as many chroma bytes, so 640x480 needs
		// 460800. Shorter buffers are rejected instead of being read past the end. make_writable
		// is needed because the encoder may still reference the previous frame.
		if (frame.length < width * height * 3 / 2 || av_frame_make_writable(s_frame) < 0) {
			return null;
		}

		// NV21: the Y plane, then rows of interleaved V and U at half resolution.
		BytePointer y = s_frame.data(0);
		int yLine = s_frame.linesize(0);
		// Copies row by row because the destination stride yLine can be larger than width.
		for (int row = 0; row < height; row++) {
			y.position((long) row * yLine).put(frame, row * width, width);
		}
		BytePointer u = s_frame.data(1);
		BytePointer v = s_frame.data(2);
		int uLine = s_frame.linesize(1);
		int vLine = s_frame.linesize(2);
		byte[] uRow = new byte[width / 2];
		byte[] vRow = new byte[width / 2];
		for (int row = 0; row < height / 2; row++) {
			// Chroma rows start after the Y plane, each holding width/2 V,U pairs. Example: at
			// 640x480, chroma row 1 starts at 307200 + 640 = 307840.
			int src = width * height + row * width;
			for (int col = 0; col < width / 2; col++) {
				vRow[col] = frame[src + 2 * col];
				uRow[col] = frame[src + 2 * col + 1];
			}
			u.position((long) row * uLine).put(uRow, 0, uRow.length);
			v.position((long) row * vLine).put(vRow, 0, vRow.length);
		}
		// pts counts frames from 0 since init, in the 1/24 s time base.
		s_frame.pts(s_pts++);

		// A negative result from either call, including the encoder still wanting more input,
		// yields null.
		if (avcodec_send_frame(s_context, s_frame) < 0 || avcodec_receive_packet(s_context, s_packet) < 0) {
			return null;
		}
		byte[] encoded = new byte[s_packet.size()];
		s_packet.data().get(encoded);
		parameter.width = width;
		parameter.height = height;
		parameter.frameType = (s_packet.flags() & AV_PKT_FLAG_KEY) != 0 ? 0 : 1;
		// Releases the packet's data so s_packet can be reused for the next frame.
		av_packet_unref(s_packet);
		return encoded;
	}

	public static synchronized void videoEncoderDelete() {
		// Each pointer is freed and nulled once, so this may be called repeatedly and before any
		// init.
		if (s_packet != null) {
			av_packet_free(s_packet);
			s_packet = null;
		}
		if (s_frame != null) {
			av_frame_free(s_frame);
			s_frame = null;
		}
		if (s_context != null) {
			avcodec_free_context(s_context);
			s_context = null;
		}
	}
}

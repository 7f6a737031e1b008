/*
 * Records the screen as H.264 video by building an AVC encoder at the display's pixel size and
 * rendering the screen into the encoder's input surface through a virtual display. The base
 * class's run() calls initVideoMediaCodec while holding the recorder's lock. stopRecord clears the
 * running flag so the drain loops end, then releases the virtual display on a pooled thread under
 * that same lock, so the release waits until any initialization in progress has finished.
 */
package com.obtazo.library.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;

import com.obtazo.library.manager.ThreadPoolManager;

import java.io.IOException;

final class ScreenRecordV19 extends ScreenRecorder {
	
	/**
	 * Created in initVideoMediaCodec and released then nulled by the stop task; null means there
	 * is nothing left to release.
	 */
	private VirtualDisplay virtualDisplay;

	protected ScreenRecordV19(Context context) {
		super(context);
	}

	@TargetApi(19)
	@Override
	protected void initVideoMediaCodec() {
		// Marks both tracks as not yet added, so the drain methods hold off starting the muxer
		// until every expected track has been added.
		audioTrackIndex = videoTrackIndex = -1;
		isMuxerStart = false;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, metrics.widthPixels, metrics.heightPixels);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
		// Surface color format means input frames come from a Surface rather than byte buffers,
		// which createInputSurface below relies on.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, i_frame_interval);
		try {
			mediaCodec_video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaCodec_video.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		bufferInfo_video = new MediaCodec.BufferInfo();
		// the virtual display renders the screen into the encoder's input surface
		virtualDisplay = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).createVirtualDisplay("12345test", 
				metrics.widthPixels, metrics.heightPixels, 1, mediaCodec_video.createInputSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
		// Starting comes last because MediaCodec allows createInputSurface only between configure
		// and start.
		mediaCodec_video.start();
	}
	
	@Override
	public void stopRecord() {
		super.stopRecord();
		isRunning = false;
		ThreadPoolManager.cacheExecute(new Runnable() {
			
			@TargetApi(19)
			@Override
			public void run() {
				// Same monitor as the base run(), so the display is not released while
				// initialization is still running.
				synchronized (ScreenRecordV19.this) {
					if(virtualDisplay != null) {
						try {
							virtualDisplay.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
						virtualDisplay = null;
					}
					// Cleared here too, so isRecordIniting returns false once stopping has
					// finished.
					isInitting = false;
				}
			}
		});
	}
}

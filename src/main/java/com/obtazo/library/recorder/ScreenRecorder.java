/*
 * Records the screen, and optionally the microphone, into an MPEG-4 file. startRecord sets the
 * flags and hands run() to a thread pool. run builds the audio encoder, the subclass's video
 * encoder and the muxer under the object lock. It then starts a pooled thread that loops over
 * drainVideo, while its own thread reads PCM from the microphone, feeds the audio encoder and
 * drains it. Both loops poll isRunning, which stopRecord clears; the video thread then stops the
 * muxer. Pausing drops samples, and offsetTime removes the paused span from later timestamps.
 */
package com.obtazo.library.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.obtazo.library.manager.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class ScreenRecorder implements Runnable {
	
	/**
	 * Mono at 44100 Hz, used for both the AudioRecord and the AAC format.
	 */
	protected static final int CHANNEL_COUNT = 1;
	protected static final int SAMPLE_RATE = 44100;
	protected Context context;
	protected MediaCodec mediaCodec_video, mediaCodec_audio;
	protected MediaMuxer mediaMuxer;
	protected AudioRecord audio_recorder;
	protected MediaCodec.BufferInfo bufferInfo_video, bufferInfo_audio;
	protected int videoTrackIndex, audioTrackIndex;
	/**
	 * isRecordAudio decides whether run records audio and whether the muxer waits for an audio
	 * track before starting.
	 */
	protected boolean isMuxerStart, isRecordAudio = true;
	protected byte buf_audio[];
	protected File recordFile;
	/**
	 * Polled by both the audio loop and the video drain thread; clearing it ends both loops.
	 */
	protected boolean isRunning;
	// total paused time subtracted from presentation timestamps
	protected long offsetTime;
	/**
	 * Raw encoder timestamp of the last video sample written, before the offset is subtracted,
	 * used to measure the paused span.
	 */
	protected long lastVideoPresentationTimeUs;
	/**
	 * Last audio timestamp written, after the offset is subtracted, used to keep audio timestamps
	 * from going backwards.
	 */
	protected long lastAudioPresentationTimeUs;
	/**
	 * Set by resume and consumed at the next video key frame.
	 */
	protected boolean resumeCalled;
	protected boolean isPause;
	protected boolean isInitting;
	/**
	 * Default 1024 * 1024 = 1048576 bits per second.
	 */
	protected int bit_rate = 1024 * 1024;
	protected int frame_rate = 15;
	/**
	 * Key frame interval in seconds; a resume takes effect only at the next key frame.
	 */
	protected int i_frame_interval = 2;
	
	protected ScreenRecorder(Context context) {
		this.context = context;
	}
	
	/**
	 * Throws below API 19; every supported level gets a ScreenRecordV19.
	 */
	public static ScreenRecorder createRecorder(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		throw new RuntimeException("API level " + Build.VERSION.SDK_INT + " does not support");
    	}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new ScreenRecordV19(context);
		} else {
			return new ScreenRecordV19(context);
		}
	}
	
	/**
	 * must be called before startRecord
	 * @param bit_rate the bigger bit_rate is, the more clearer the recorded video is, but the bigger the video file is
	 * @param frame_rate the bigger frame_rate is, the more flowing the recorded video is, but the bigger the video file is
	 */
	public void setVideoParam(int bit_rate, int frame_rate) {
		this.bit_rate = bit_rate;
		this.frame_rate = frame_rate;
	}
	
	/**
	 * Does nothing when audio is off; otherwise builds the microphone source and a started AAC
	 * encoder.
	 */
	protected void initAudioMediaCodec() {
		if(isRecordAudio) {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
	                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// Half the minimum buffer size; for example, a minimum of 3584 bytes gives 1792 bytes,
			// which is 896 16-bit samples, about 20 ms at 44100 Hz.
			buf_audio = new byte[bufferSize >> 1];
	        audio_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
			// 64 * 1024 = 65536 bits per second.
			format.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			try {
				mediaCodec_audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mediaCodec_audio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			bufferInfo_audio = new MediaCodec.BufferInfo();
			mediaCodec_audio.start();
		}
	}
	
	/**
	 * recordFile must be set before this call, because run reads its path.
	 */
	public void startRecord() {
		isInitting = true;
		isRunning = true;
		// Resets the timing state so a new recording does not carry over paused time from the last
		// one.
		lastAudioPresentationTimeUs = lastVideoPresentationTimeUs = offsetTime = 0L;
		ThreadPoolManager.cacheExecute(this);
	}
	
	@Override
	public void run() {
		// Holding the lock keeps initialization exclusive with the stop task and with track adding
		// in the drain methods.
		synchronized (this) {
			initAudioMediaCodec();
			initVideoMediaCodec();
			try {
				mediaMuxer = new MediaMuxer(recordFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} catch (Exception e) {
				e.printStackTrace();
				// If the muxer cannot be created, clearing isRunning makes both loops exit at
				// once.
				isRunning = false;
			}
		}
		// isRunning is set in startRecord before init, so a stopRecord issued during init
		// ends the recording loops.
		isInitting = false;
		// The video thread is started first; when audio is off, run returns right after this.
		startDrainVideoThread();
		if(isRecordAudio) {
			audio_recorder.startRecording();
			Log.i("nero", "drainAudio start");
			while (isRunning) {
				if (audio_recorder.read(buf_audio, 0, buf_audio.length) > 0) {
					// The timestamp is taken at read time, in microseconds; the encoder input is
					// queued with 0, and drainAudio stamps the output with this value.
					long audioPresentationTimeUs = System.nanoTime() / 1000;
					ByteBuffer[] inputBuffers = mediaCodec_audio.getInputBuffers();
					// A timeout of -1 waits without limit for a free input buffer.
					int inputIndex = mediaCodec_audio.dequeueInputBuffer(-1);
					if (inputIndex >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputIndex];
						inputBuffer.clear();
						inputBuffer.put(buf_audio);
						mediaCodec_audio.queueInputBuffer(inputIndex, 0, buf_audio.length, 0, 0);
					}
					drainAudio(audioPresentationTimeUs);
				}
			}
			try {
				mediaCodec_audio.stop();
				mediaCodec_audio.release();
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				audio_recorder.stop();
				audio_recorder.release();
			} catch(Exception e) {
				e.printStackTrace();
			}
			Log.i("nero", "drainAudio stop");
		}
	}
	
	protected void startDrainVideoThread() {
		ThreadPoolManager.cacheExecute(new Runnable() {
			
			@Override
			public void run() {
				Log.i("nero", "drainVideo start");
				while(isRunning) {
					drainVideo();
				}
				try {
					mediaCodec_video.stop();
					mediaCodec_video.release();
				} catch(Exception e) {
					e.printStackTrace();
				}
				// isMuxerStart is cleared under the lock, so the locked check in drainAudio cannot
				// write after the muxer stops.
				synchronized (ScreenRecorder.this) {
					isMuxerStart = false;
					try {
						mediaMuxer.stop();
						mediaMuxer.release();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				Log.i("nero", "drainVideo stop");
			}
		});
	}
	
	/**
	 * Copies one raw frame into a video encoder input buffer, waiting without limit for a free
	 * one.
	 */
	protected void onFrame(byte[] buf) {
		ByteBuffer[] inputBuffers = mediaCodec_video.getInputBuffers();
		int inputIndex = mediaCodec_video.dequeueInputBuffer(-1);
		if (inputIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputIndex];
			inputBuffer.clear();
			inputBuffer.put(buf);
			mediaCodec_video.queueInputBuffer(inputIndex, 0, buf.length, 0, 0);
		}
	}
	
	protected abstract void initVideoMediaCodec();
	
	/**
	 * Pulls encoded output with a 10 ms timeout until none is ready. It re-fetches the buffer
	 * array when the buffers change, and it adds the video track when the format is known.
	 */
	protected void drainVideo() {
		ByteBuffer[] outputBuffers = mediaCodec_video.getOutputBuffers();
		while(true) {
			int outputIndex = mediaCodec_video.dequeueOutputBuffer(bufferInfo_video, 10000);
			if(outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
				return;
			}else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mediaCodec_video.getOutputBuffers();
			}else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (this) {
                videoTrackIndex = mediaMuxer.addTrack(mediaCodec_video.getOutputFormat());
                Log.i("nero", "videoTrackIndex:" + videoTrackIndex);
                // the muxer starts once every expected track has been added
                if(isRecordAudio && audioTrackIndex < 0) {
                	// Keeps draining; drainAudio starts the muxer once the audio track is added.
                	continue;
				}else {
					mediaMuxer.start();
					isMuxerStart = true;
				}
                }
			}else if (outputIndex >= 0) {
		       ByteBuffer outputBuffer = outputBuffers[outputIndex];
		       if (outputBuffer == null) {
		           throw new RuntimeException("encoderOutputBuffer " + outputIndex +
		                   " was null");
		       }
		       // Output produced before the muxer starts is released without being written.
		       if (isMuxerStart) {
		    	   // recording resumes only on a key frame
		    	   if ((bufferInfo_video.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
		    		   Log.e("nero", "BUFFER_FLAG_KEY_FRAME");
		    		   if (resumeCalled) {
		    			   isPause = false;
		    			   resumeCalled = false;
		    			   // For example, with the last frame written at 5000000 µs and a resume
		    			   // key frame at 8000000 µs, offsetTime grows by 3000000, so this frame
		    			   // is written at 5000000 µs.
		    			   offsetTime += bufferInfo_video.presentationTimeUs - lastVideoPresentationTimeUs;
		    			   Log.e("nero", "offsetTime : " + offsetTime);
		    			   lastVideoPresentationTimeUs = 0;
		    		   }
		    	   }
		    	   if (!isPause) {
		    		   if ((bufferInfo_video.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
		    			   // Codec config data is not written as a sample; the muxer receives it
		    			   // through the format passed to addTrack.
		    			   bufferInfo_video.size = 0;
		    		   }
		    		   if (bufferInfo_video.size != 0) {
		    			   outputBuffer.position(bufferInfo_video.offset);
		    			   outputBuffer.limit(bufferInfo_video.offset + bufferInfo_video.size);
		    			   // The raw timestamp is saved before subtracting, so the next offset is
		    			   // measured in encoder time.
		    			   lastVideoPresentationTimeUs = bufferInfo_video.presentationTimeUs;
		    			   bufferInfo_video.presentationTimeUs -= offsetTime;
		    			   mediaMuxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo_video);
		    		   }
		    	   }
		       }
		       // Every output buffer is returned to the encoder, whether or not it was written.
		       mediaCodec_video.releaseOutputBuffer(outputIndex, false);
		       if ((bufferInfo_video.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		           return;
		       }
		   }
		}
	}
	
	/**
	 * Drains the audio encoder with a 10 ms timeout, giving every buffer drained in this call the
	 * same read-time timestamp.
	 */
	protected void drainAudio(long audioPresentationTimeUs) {
		ByteBuffer[] outputBuffers = mediaCodec_audio.getOutputBuffers();
		while(true) {
			int outputIndex = mediaCodec_audio.dequeueOutputBuffer(bufferInfo_audio, 10000);
			if(outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
				return;
			}else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mediaCodec_audio.getOutputBuffers();
			}else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (this) {
                audioTrackIndex = mediaMuxer.addTrack(mediaCodec_audio.getOutputFormat());
                Log.i("nero", "audioTrackIndex:" + audioTrackIndex);
                // Only the side whose track is added second starts the muxer; both checks run
                // under the same lock.
                if(videoTrackIndex >= 0) {
					mediaMuxer.start();
					isMuxerStart = true;
				}
                }
			}else if (outputIndex >= 0) {
			   // While paused, or before the muxer starts, the buffer is released unwritten.
			   if(!(!isPause && isMuxerStart)) {
					mediaCodec_audio.releaseOutputBuffer(outputIndex, false);
					if ((bufferInfo_audio.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						return;
					}
					continue;
				}
		       ByteBuffer outputBuffer = outputBuffers[outputIndex];
		       if (outputBuffer == null) {
		           throw new RuntimeException("encoderOutputBuffer " + outputIndex +
		                   " was null");
		       }
		       if ((bufferInfo_audio.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
	    		   bufferInfo_audio.size = 0;
	    	   }
	    	   if (bufferInfo_audio.size != 0) {
	    		   outputBuffer.position(bufferInfo_audio.offset);
	    		   outputBuffer.limit(bufferInfo_audio.offset + bufferInfo_audio.size);
	    		   if (!isPause && isMuxerStart) {
		    		   // keep audio timestamps monotonic
		    		   bufferInfo_audio.presentationTimeUs = audioPresentationTimeUs - offsetTime;
		    		   if(bufferInfo_audio.presentationTimeUs < lastAudioPresentationTimeUs) {
		    			   // For example, if the last written timestamp was 5200000 µs and this
		    			   // one computes to 5100000 µs, it is written at 5200000 µs and the last
		    			   // value stays unchanged.
		    			   bufferInfo_audio.presentationTimeUs = lastAudioPresentationTimeUs;
		    		   } else {
		    			   lastAudioPresentationTimeUs = bufferInfo_audio.presentationTimeUs;
		    		   }
		    		   synchronized (this) {
		    			   // Checked again under the lock because the video thread may have
		    			   // stopped the muxer since the check above.
		    			   if (isMuxerStart) {
		    				   mediaMuxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo_audio);
		    			   }
		    		   }
		    	   }
	    	   }
		       mediaCodec_audio.releaseOutputBuffer(outputIndex, false);
		       if ((bufferInfo_audio.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		           return;
		       }
		   }
		}
	}
	
	/**
	 * True from startRecord until run has finished creating the encoders and the muxer.
	 */
	public boolean isRecordIniting() {
		return isInitting;
	}
	
	public void setRecordFile(String file) {
		recordFile = new File(file);
	}
	
	public void setRecordFile(File file) {
		recordFile = file;
	}
	
	public File getRecordFile() {
		return recordFile;
	}
	
	public void setIsRecordAudio(boolean isRecordAudio) {
		this.isRecordAudio = isRecordAudio;
	}
	
	/**
	 * Takes effect at once for both tracks, and cancels a resume that has not yet been applied.
	 */
	public void pause() {
		isPause = true;
		resumeCalled = false;
	}
	
	public void resume() {
		// Only requests a resume; isPause stays true, so audio stays dropped too, until drainVideo
		// sees the next key frame.
		resumeCalled = true;
	}
	
	public void stopRecord() {
		// Resets pause state; the time offsets are reset when the next recording starts.
		resumeCalled = isPause = false;
		// Each loop exits at its next check of isRunning, and each then releases its own encoder.
		isRunning = false;
	}
}

/*
 * Encodes the screen to H.264 through a MediaCodec whose input surface backs a virtual display,
 * and hands the results to an EncodedFrameListener. Callers set size, rate and listener, then
 * start() spawns a thread whose run() configures the codec and drains output until stop() clears
 * encoderRunning and joins it. drainEncoder splits the codec-config buffer into SPS and PPS,
 * prepends the config bytes to IDR frames, and turns presentation times into milliseconds relative
 * to the receiver's video start time. pause() and resume() suppress delivery, and at the first
 * keyframe after resuming, later timestamps shift back by the paused span.
 */
package com.lorvalio.ysmplayer.recorder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ScreenEncoder implements Runnable {
	private static String TAG = "com.lorvalio.ysmplayer.recorder.ScreenEncoder";
	/**
	 * Static, so the value is shared by all instances; it is the name found by the most recent
	 * successful setupEncoder.
	 */
	public static String lastUsedEncoderName = null;

	private MediaCodec mediaCodec;
	private String encoderName;
	private MediaFormat outputMediaFormat;
	private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

	private int inputWidth;
	private int inputHeight;
	private int frameRate;

	/**
	 * Wall-clock milliseconds; a value of 0 or less means unknown, and run() keeps polling the
	 * receiver until it is positive.
	 */
	private long videoStartTimestamp = -1;
	private int keyframeInterval = 2;
	private int bitrate = 800000;
	/**
	 * Empty until the codec-config buffer arrives; once set, its bytes are prepended to every IDR
	 * frame.
	 */
	private byte[] spsAndpps = new byte[0];
	/**
	 * Output array reused across frames and grown when a frame plus the config bytes would not
	 * fit.
	 */
	private byte[] outData;

	private VirtualDisplay virtualDisplay;
	/**
	 * Despite the name, this holds milliseconds, since drainEncoder divides the presentation time
	 * by 1000 before storing it.
	 */
	private long firstPresentationTimeUs = -1;
	private long firstTimestamp = -1;
	private Context	context;
	/**
	 * Volatile because stop() writes it on the caller's thread while the encoder thread's loops
	 * read it.
	 */
	protected volatile boolean encoderRunning;
	private Thread encoderThread;
	private IFlyMediaCompressedDataReceiver compressedDataReceiver;
	private EncodedFrameListener frameListener;

	/**
	 * isPause and resumeCalled form a handshake: delivery resumes only at the first keyframe after
	 * resume(). offsetTime is the total paused time in ms, subtracted from every timestamp.
	 */
	protected boolean isPause;
	protected boolean resumeCalled;
	private long lastPresentationTimeUs;
	private long offsetTime;

	/* 统计变量 */
	private long stStartTime;
	private long stTotalFrameAvailable;
	
	public ScreenEncoder(Context context, IFlyMediaCompressedDataReceiver compressedDataReceiver) {
		this.context = context;
		this.compressedDataReceiver = compressedDataReceiver;
	}


    /**
     * Takes the first codec in MediaCodecList that is an encoder and lists the AVC MIME type, then
     * records its name. prepareEncoder creates its codec by type, not by this name.
     */
    public boolean setupEncoder() {
	    MediaCodecInfo codecInfo = null;
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount && codecInfo == null; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
	        boolean found = false;
    	    for (int j = 0; j < types.length && !found; ++j) {
                if (types[j].equals(mimeType)) {
                    found = true;
                }
            }

            if (!found) {
                continue;
            }

            codecInfo = info;
        }

        if (codecInfo == null) {
            Log.e(TAG, "codecInfo not found for: " + mimeType);
            return false;
        }

        encoderName = codecInfo.getName();
        lastUsedEncoderName = encoderName;
        Log.i(TAG, "Found " + encoderName + " supporting " + mimeType + " encode " + codecInfo.isEncoder());

        return true;
    }


    public void setEncoderParam(int videoWidth, int videoHeight, int videoFps) {
        inputWidth = videoWidth;
        inputHeight = videoHeight;
        frameRate = videoFps;
    }


    public static String getEncoderName() {
		return lastUsedEncoderName;
	}

    public byte[] getSpsAndPps() {
        return spsAndpps;
    }

    public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

    public void setStartTimestamp(long videoStartTimestamp) {
	    this.videoStartTimestamp = videoStartTimestamp;
    }

	public void setFrameListener(EncodedFrameListener frameListener) {
		this.frameListener = frameListener;
	}

    public MediaFormat getOutputFormat(){
		if (outputMediaFormat != null) {
			return outputMediaFormat;
		} else if (mediaCodec != null) {
			return mediaCodec.getOutputFormat();
		}

		return null;
	}


	/**
	 * Surface color format means frames come from the input surface, not from byte buffers.
	 * MediaCodec requires createInputSurface to come after configure and before start, which this
	 * order keeps; the virtual display renders into that surface at density 1.
	 */
	private void prepareEncoder(int videoWidth, int videoHeigth, int videoBitrate) throws Exception {
		MediaFormat videoFormat = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeigth);
		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);

		mediaCodec = MediaCodec.createEncoderByType(mimeType);
		mediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		Log.i(TAG, String.format("Config MediaCodec:size=%dx%d bps=%d fps=%d",
                videoWidth, videoHeigth, bitrate,  frameRate));

		DisplayManager surface = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		virtualDisplay = surface.createVirtualDisplay(TAG, videoWidth, videoHeigth, 1,
				mediaCodec.createInputSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);

		mediaCodec.start();
	}


	/**
	 * The null check lets both run() and stop() call this; exceptions from stop or release are
	 * swallowed so the reference is still cleared.
	 */
	private void releaseEncoder() {
		Log.i(TAG, "releaseEncoder");
		if (mediaCodec != null) {
		    try {
			    mediaCodec.stop();
	    		mediaCodec.release();
            } catch (Exception e) {
            }
			mediaCodec = null;
		}
	}


	public boolean start() {
	    if (encoderRunning) {
            Log.w(TAG, "Encoder already started.");
            return true;
        }

		encoderRunning = true;

		encoderThread = new Thread(this);
		encoderThread.start();
		Log.i(TAG, "Start encoder success.");
		return true;
	}


	/**
	 * The join is skipped on the encoder thread itself, for example when a listener callback calls
	 * stop, because a thread joining itself never returns. Timestamps are reset so the next start
	 * derives them afresh.
	 */
	public void stop() {
		if(!encoderRunning) {
			return;
		}

		encoderRunning = false;

		Thread thread = encoderThread;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		videoStartTimestamp = -1;
		firstPresentationTimeUs = -1;

		lastPresentationTimeUs = 0;
		offsetTime = 0;

		releaseEncoder();

		if (virtualDisplay != null) {
			try {
				virtualDisplay.release();
			} catch (Exception e) {
				e.printStackTrace();
			}

			virtualDisplay = null;
		}
	}

	public boolean isEncoderRunning() {
	    return encoderRunning;
    }

    /**
     * Waits up to 5000 µs per dequeue. When no output is ready and end of stream was not
     * requested, the loop breaks so run() can re-poll the start time.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
		if (endOfStream) {
			mediaCodec.signalEndOfInputStream();
		}

		ByteBuffer[] encoderOutputBuffers = mediaCodec.getOutputBuffers();
		while (encoderRunning) {
			int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 5000);

			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					break;
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.w(TAG, "Output buffer changed!");
				// Output indexes refer to the new array, so it has to be fetched again.
				encoderOutputBuffers = mediaCodec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.w(TAG, "Media format changed!");
				outputMediaFormat = mediaCodec.getOutputFormat();
			} else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
			} else {
				ByteBuffer encodedByteBuffer = encoderOutputBuffers[encoderStatus];
				if (encodedByteBuffer == null) {
                    Log.e(TAG, "encoderOutputBuffer " + encoderStatus + " was null");
				} else {
					boolean isIFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					// A resume takes effect only at a keyframe, so delivery restarts on a
					// decodable frame.
					if (isIFrame && resumeCalled) {
						isPause = false;
						resumeCalled = false;

						if (lastPresentationTimeUs > 0) {
							// Adds the gap between the last delivered frame and this keyframe, in
							// ms. With the last delivered frame at 5,000,000 µs and the keyframe
							// at 8,000,000 µs, offsetTime goes from 0 to 3000.
							offsetTime = (offsetTime * 1000 + bufferInfo.presentationTimeUs - lastPresentationTimeUs) / 1000;
						}
					}

					// Restricts the buffer to the valid encoded region before any reads.
					encodedByteBuffer.position(bufferInfo.offset);
					encodedByteBuffer.limit(bufferInfo.offset + bufferInfo.size);

					int inputSize = bufferInfo.size;

					// Splits the config bytes at 00 00 01 start codes (two or more zeros, then 01)
					// and routes each NAL by type. Tracing 00 00 00 01 67 AA 00 00 00 01 68 BB
					// yields sps 67 AA and pps 68 BB, without start codes.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						spsAndpps = new byte[inputSize];
						encodedByteBuffer.get(spsAndpps);

						Log.i(TAG, "Got config bytes: " + spsAndpps.length + " " + Arrays.toString(spsAndpps));

						ByteBuffer spsBuffer = ByteBuffer.allocate(inputSize);
						ByteBuffer ppsBuffer = ByteBuffer.allocate(inputSize);
						int zeroByteCount = 0;
						boolean find00000001 = false;    // 如果有寻找到sps/pps的startcode(0x00000001)
						ByteBuffer newBuffer = null;

						for (int i = 0; i < spsAndpps.length; ++i) {
							if (spsAndpps[i] == 0x00) {
								++zeroByteCount;
							} else if (spsAndpps[i] == 0x01 && zeroByteCount >= 2) {
								newBuffer = null;
								zeroByteCount = 0;
								find00000001 = true;        // 重新开始寻找sps/pps
							} else {
								// Zeros that turn out to be NAL payload rather than a start-code
								// prefix are copied back in their original order.
								if (find00000001 && zeroByteCount > 0 && newBuffer != null) {
									while (zeroByteCount > 0) {     // 把上面连续的0x00拷贝进来
										newBuffer.put(spsAndpps[i - zeroByteCount]);
										--zeroByteCount;
									}
								} else {
									zeroByteCount = 0;
								}

								// The low five bits of the NAL header give the type: 7 is SPS, 8
								// is PPS, and any other type is not copied.
								if (find00000001 && newBuffer == null) {
									// sps & pps碰头
									if ((spsAndpps[i] & 0x1F) == 7) {       // sps
										newBuffer = spsBuffer;
									} else if ((spsAndpps[i] & 0x1F) == 8) {    // pps
										newBuffer = ppsBuffer;
									}
								}

								if (find00000001 && newBuffer != null) {
									newBuffer.put(spsAndpps[i]);
								}
							}
						}

						// Flipping makes remaining() equal the number of bytes written.
						spsBuffer.flip();
						ppsBuffer.flip();

						byte[] sps = new byte[spsBuffer.remaining()];
						byte[] pps = new byte[ppsBuffer.remaining()];

						spsBuffer.get(sps);
						ppsBuffer.get(pps);

						frameListener.avcParametersSetsEstablished(sps, pps);
					} else {
						// The array is sized for a keyframe that will carry the config bytes too.
						if ((outData == null) || (outData.length < (bufferInfo.size + spsAndpps.length))) {
							outData = new byte[bufferInfo.size + spsAndpps.length];
						}

						if (spsAndpps.length > 0) {
							// 把sps和pps和在关键帧数据里头一起发送（头部INDEX的5个字节）
							int copyIndex = 0;

							// The first five bytes are a four-byte start code plus the NAL header;
							// type 5 is an IDR slice.
							if (inputSize > 5) {
								encodedByteBuffer.get(outData, 0, 5);
								copyIndex = 5;

								if ((outData[4] & 0x1F) == 5) {
									// Moves the first five frame bytes after the config slot and
									// writes the config bytes in front. With 20 config bytes and a
									// 1000-byte frame, this gives 1020 bytes.
									System.arraycopy(outData, 0, outData, spsAndpps.length, 5);
									System.arraycopy(spsAndpps, 0, outData, 0, spsAndpps.length);
									copyIndex = 5 + spsAndpps.length;
									inputSize += spsAndpps.length;
								}
							}

							encodedByteBuffer.get(outData, copyIndex, inputSize - copyIndex);
						} else {
							encodedByteBuffer.get(outData, 0, inputSize);
						}

						// The first delivered frame is stamped by the wall clock against the start
						// time. Later frames add their presentation-time delta, so 500 ms first
						// and a frame 40 ms later gives 540 before offsetTime is subtracted.
						if (videoStartTimestamp > 0 && !isPause) {
							lastPresentationTimeUs = bufferInfo.presentationTimeUs;
							long thisTimestamp;
							if (firstPresentationTimeUs < 0) {
								firstPresentationTimeUs = bufferInfo.presentationTimeUs / 1000;
								firstTimestamp = System.currentTimeMillis();
								thisTimestamp = (firstTimestamp - videoStartTimestamp);
							} else {
								thisTimestamp = bufferInfo.presentationTimeUs / 1000 - firstPresentationTimeUs
										+ firstTimestamp - videoStartTimestamp;
							}

							thisTimestamp -= offsetTime;
							// Frames that would land before the start time are dropped.
							if (thisTimestamp >= 0) {
								frameListener.frameReceived(outData, inputSize, thisTimestamp , (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
							}
						}

						/* 统计性能 */
						if (stStartTime <= 0) {
							stStartTime = System.currentTimeMillis();
						} else {
							long nTimeNow = System.currentTimeMillis();
							long nTimePass = nTimeNow - stStartTime;
							// Logs the frame rate over each window longer than three seconds; 93
							// frames in 3100 ms logs 30.00.
							if (nTimePass > 3000) {
								float fFps = stTotalFrameAvailable * 1000.0f / nTimePass;
								Log.i(TAG, String.format("Encoder FPS: %.2f", fFps));
								stTotalFrameAvailable = 0;
								stStartTime = System.currentTimeMillis();
							}
						}

						++stTotalFrameAvailable;
					}

					// The buffer is released before the end-of-stream check so the codec gets it
					// back on every path.
					mediaCodec.releaseOutputBuffer(encoderStatus, false);
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						if (!endOfStream) {
							Log.w(TAG, "reached end of stream unexpectedly");
						}

						break;      // out of while
					}
				}
			}
		}
	}


	@Override
	public void run() {
		// Cleared on every run so a restart does not prepend config bytes from a previous session.
		spsAndpps = new byte[0];

		try {
			prepareEncoder(this.inputWidth, this.inputHeight, this.bitrate);
		} catch (Exception e) {
			e.printStackTrace();
			releaseEncoder();
			encoderRunning = false;
			if (virtualDisplay != null) {
				virtualDisplay.release();
				virtualDisplay = null;
			}
			Log.e(TAG, "Config MediaCodec failed: " + e.getMessage());
			if (frameListener != null) {
				frameListener.encodeError(-1);
			}

			return;
		}

		stTotalFrameAvailable = 0;
		stStartTime = 0;

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		while (encoderRunning) {
			// Polled until the receiver reports a positive start time; until then drainEncoder
			// drains frames without delivering them.
			if (videoStartTimestamp <= 0) {
				videoStartTimestamp = compressedDataReceiver.getVideoStartTime();
				Log.i(TAG, "videoStartTimestamp : " + videoStartTimestamp);
			}

			try {
				drainEncoder(false, bufferInfo);
			} catch (Throwable e) {
				e.printStackTrace();
				if (frameListener != null) {
					frameListener.encodeError(-2);
				}
			}
		}

		encoderRunning = false;
		releaseEncoder();
		Log.i(TAG, "Surface encoder thread exit.");
	}

	/**
	 * Delivery stops at once, and a resume() that has not yet taken effect is cancelled.
	 */
	public void pause() {
    	isPause = true;
    	resumeCalled = false;
	}

	public void resume() {
    	resumeCalled = true;
	}
}

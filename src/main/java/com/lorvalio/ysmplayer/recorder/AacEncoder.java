/*
 * Encodes raw 16-bit PCM to AAC-LC with MediaCodec and hands each encoded buffer to an
 * EncodedFrameListener. Callers set the format fields, may call initWriter to create the codec
 * early, then call open(null), which configures and starts the codec and runs run on a new thread.
 * offerEncoderWithTs fills codec input buffers on the caller's thread while run polls output
 * buffers. Both loops use mediaCodec only inside mediaCodecSyncObj and stop once fileOpened is
 * cleared. close clears that flag and releases the codec under the same lock, so neither loop can
 * reach a released codec.
 */
package com.lorvalio.ysmplayer.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder on MediaCodec, the audio counterpart of AvcEncoder in encoder-only mode: PCM goes
 * in with its timestamp (ms), and encoded frames come out on a drain thread to the frame listener
 * (the codec config first, flagged true).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacEncoder implements Runnable {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.AacEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

    private MediaCodec mediaCodec = null;
    /**
     * Guards every use of mediaCodec across the caller's thread, the drain thread and close.
     */
    private final Object mediaCodecSyncObj = new Object();
    private EncodedFrameListener frameListener = null;

    private int channelCount = 1;
    private int sampleRate = 44100;
    private int outputBitrate = 64000;
    private int audioBufferSize = 0;
    private long startTimestamp = -1;
    /**
     * Set only after the codec has started and cleared in close; both loops check it under the
     * lock before each codec call.
     */
    private volatile boolean fileOpened = false;

    /** Creates the codec, so a device without an AAC encoder fails here. */
    public boolean initWriter() {
        synchronized (mediaCodecSyncObj) {
            // A codec already made by initWriter or an earlier open is kept, so repeated calls
            // create no second codec.
            if (mediaCodec != null) {
                return true;
            }
            try {
                mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Create AAC encoder failed: " + e.getMessage());
                return false;
            }
        }
    }

    public void setFrameListener(EncodedFrameListener listener) {
        frameListener = listener;
    }

    public void setChannelCount(int count) {
        channelCount = count;
    }

    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    public void setOutputBitrate(int bitrate) {
        outputBitrate = bitrate;
    }

    /** Largest PCM block offered at once; 0 leaves the codec's default input size. */
    public void setAudioBufferSize(int size) {
        audioBufferSize = size;
    }

    /** Wall clock time (ms) the offered timestamps count from. */
    public void setStartTimestamp(long timestamp) {
        startTimestamp = timestamp;
    }

    /**
     * Starts the codec and its drain thread. There is no file writer here, so outputPath must be
     * null: the frames only go to the frame listener.
     */
    public boolean open(String outputPath) {
        if (fileOpened) {
            Log.e(TAG, "Open already opened!");
            return false;
        }
        if (outputPath != null) {
            Log.e(TAG, "No file writer for AAC, open with null: " + outputPath);
            return false;
        }
        synchronized (mediaCodecSyncObj) {
            try {
                // Creating the codec here as well lets open work without a prior initWriter.
                if (mediaCodec == null) {
                    mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
                }
                MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, outputBitrate);
                if (audioBufferSize > 0) {
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioBufferSize);
                }
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mediaCodec.start();
            } catch (Exception e) {
                Log.e(TAG, "Config AAC encoder failed: " + e.getMessage());
                // A failed configure or start releases the codec and nulls the field, so the next
                // open creates a fresh one.
                releaseCodec();
                return false;
            }
            // Set inside the lock before the drain thread starts, so that thread's first loop
            // check sees true.
            fileOpened = true;
        }
        new Thread(this).start();
        Log.i(TAG, String.format("AAC encoder open: %d Hz, %d ch, %d bps", sampleRate, channelCount, outputBitrate));
        return true;
    }

    public void close() {
        if (!fileOpened) {
            return;
        }
        synchronized (mediaCodecSyncObj) {
            fileOpened = false;
            releaseCodec();
        }
        startTimestamp = -1;
    }

    /**
     * Callers hold mediaCodecSyncObj; a failing stop is only logged, so release still runs.
     */
    private void releaseCodec() {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Exception e) {
                Log.w(TAG, "stop: " + e.getMessage());
            }
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    public void offerEncoderWithTs(byte[] data, long timestamp) {
        offerEncoderWithTs(data, 0, data.length, timestamp);
    }

    /**
     * Blocks larger than one codec input buffer are split; each part gets the time of its first
     * sample. The lock is let go between buffers, so the drain thread can free them meanwhile.
     */
    public void offerEncoderWithTs(byte[] data, int offset, int length, long timestamp) {
        // Bytes per millisecond of 16-bit PCM, with integer division: 44100 Hz mono gives
        // 44100*1*2/1000 = 88 (88.2 truncated), and stereo gives 176.
        int bytesPerMs = sampleRate * channelCount * 2 / 1000;
        int done = 0;
        // Counts consecutive polls that found no free input buffer; it is reset after each buffer
        // is queued.
        int waits = 0;
        while (done < length) {
            synchronized (mediaCodecSyncObj) {
                if (!fileOpened) {
                    return;
                }
                // A timeout of 0 returns a negative index at once when no buffer is free, so the
                // lock is never held while waiting.
                int index = mediaCodec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer input = mediaCodec.getInputBuffers()[index];
                    input.clear();
                    // Takes as much as fits, so a 10000-byte block sent into 4096-byte buffers
                    // goes as 4096, 4096 and 1808 bytes.
                    int size = Math.min(length - done, input.remaining());
                    input.put(data, offset + done, size);
                    // Time of the part's first sample: at 88 bytes/ms, the part starting at done =
                    // 4096 is stamped timestamp + 46 ms (4096/88), then converted to microseconds
                    // for the codec.
                    long ptsUs = (timestamp + (bytesPerMs > 0 ? done / bytesPerMs : 0)) * 1000;
                    mediaCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
                    done += size;
                    waits = 0;
                    // Leaving the synchronized block here releases the lock before the next buffer
                    // is tried.
                    continue;
                }
            }
            // After 100 misses with a 2 ms sleep each, about 200 ms, the unsent rest of the block
            // is dropped.
            if (++waits > 100) {
                Log.w(TAG, "No input buffer, dropped " + (length - done) + " bytes");
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt also abandons the rest of the block.
                return;
            }
        }
    }

    @Override
    public void run() {
        // Reused for every buffer; only this thread touches it, so it may be read after the lock
        // is released.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (fileOpened) {
            byte[] frame = null;
            try {
                synchronized (mediaCodecSyncObj) {
                    // Checked again under the lock because close may have released the codec since
                    // the loop condition was read.
                    if (!fileOpened) {
                        break;
                    }
                    // Negative results, including format and buffer changes, leave frame null, and
                    // the loop sleeps 10 ms.
                    int index = mediaCodec.dequeueOutputBuffer(info, 0);
                    if (index >= 0) {
                        ByteBuffer output = mediaCodec.getOutputBuffers()[index];
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        // The data is copied out before the buffer goes back to the codec, so the
                        // listener runs without the lock and on bytes the codec can no longer
                        // overwrite.
                        frame = new byte[info.size];
                        output.get(frame);
                        mediaCodec.releaseOutputBuffer(index, false);
                    }
                }
                if (frame == null) {
                    Thread.sleep(10);
                } else if (frameListener != null && frame.length > 0) {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // The codec config buffer is passed with time 0 and the flag true; other
                    // frames carry the presentation time converted from microseconds to ms.
                    frameListener.frameReceived(frame, frame.length, config ? 0 : info.presentationTimeUs / 1000, config);
                }
            } catch (Throwable e) {
                Log.e(TAG, "drain: " + e.getMessage());
                // An error raised after close has cleared fileOpened is not reported to the
                // listener; either way the break ends the drain thread.
                if (fileOpened && frameListener != null) {
                    frameListener.encodeError(-1);
                }
                break;
            }
        }
        Log.i(TAG, "Drain thread exit.");
    }
}

/*
 * Decodes the audio track of a media file on its own thread into a circular byte buffer, which a
 * consumer drains through getAudioData. prepare opens a MediaExtractor and a MediaCodec decoder,
 * and start launches run on a new thread. run feeds samples to the codec, resamples the output to
 * 44100 Hz when the source rate differs, and stores the result. Flags such as isPlaying,
 * bufferReady and seekRequest, together with totalBytesRead, are shared between the decoder thread
 * and callers. The listener hears playerStart once the buffer first fills and playerStop when
 * playback is stopped or drained.
 */
package com.lorvalio.ysmplayer.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.lorvalio.ysmplayer.IFlyMediaPlayerCallback;
import com.lorvalio.ysmplayer.mixer.FlyMixerAdaptor;
import com.lorvalio.ysmplayer.utils.CircularBuffer;

import java.nio.ByteBuffer;

public class FlyAudioFileDecoder implements Runnable, IFlyMediaDataProvider2 {
    private static final String TAG = FlyAudioFileDecoder.class.getName();

    /**
     * Input and output each wait up to this long, so one loop pass blocks for at most about 20 ms
     * on the codec.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000; // in microsecond (1/1000000)

    private static final int TARGET_SAMPLE_RATE = 44100; // unit: Hz
    private static final int TARGET_CHANNEL_NUMBER = 2;

    private int decoderIndex = 0;

    /**
     * 1234800 bytes, seven times mMinimalBufferSize, which the timestamp formula counts as seven
     * seconds of stereo.
     */
    private int mBufferSize = 1234800;
    /**
     * 176400 bytes (44100 * 2 * 2), which getAudioTimestamp counts as one second. Decoding pauses
     * while less than this is free, and the resampler scratch arrays have this size.
     */
    private int mMinimalBufferSize = TARGET_SAMPLE_RATE * 2 * TARGET_CHANNEL_NUMBER;

    private String mPath;
    private CircularBuffer mDecodedDataBuffer;
    private MediaCodec mCodec;
    private MediaExtractor mExtractor;
    private FlyAudioResampler mResampler;

    /**
     * Source format as reported by the codec; the defaults assume the target format until
     * INFO_OUTPUT_FORMAT_CHANGED arrives.
     */
    private int mSrcRate = TARGET_SAMPLE_RATE;
    private int mSrcChannelNumber = TARGET_CHANNEL_NUMBER;
    /**
     * Channel count of the bytes actually in the ring: the target count when resampling, otherwise
     * the source count. The seek and timestamp arithmetic both use it.
     */
    private int mBufferChannelNumber = TARGET_CHANNEL_NUMBER;
    private boolean isPlaying = false;
    private boolean isThreadRunning = false;
    private boolean seekRequest = false;
    private long seekTimeMS = 0;
    /**
     * Bytes handed to the reader since the run began, or since the last seek, plus that seek's
     * byte offset; getAudioTimestamp turns it into milliseconds.
     */
    private long totalBytesRead = 0;
    private long fileDuration = -1;

    /**
     * Set when the ring first fills or the decoder thread ends. Until then getAudioData returns
     * -1, so the reader waits instead of playing from a nearly empty buffer.
     */
    private boolean bufferReady = false;

    private IFlyMediaPlayerCallback playerListener = null;

    private byte[] originalDataBuffer;
    private byte[] resampledDataBuffer;

    public FlyAudioFileDecoder(int decoderIndex) {
        this.decoderIndex = decoderIndex;
    }

    public void setPlayerListener(IFlyMediaPlayerCallback l) {
        playerListener = l;
    }

    private MediaExtractor createExtractorByFilePath(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (Exception e) {
            Log.w(TAG, "setDataSource failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return extractor;
    }

    /**
     * Only the first track whose MIME type starts with audio is tried. If its decoder cannot be
     * created or configured, null is returned without trying later tracks. The track is selected
     * only after configure succeeds.
     */
    private MediaCodec createCodecFromExtractor(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Log.i(TAG, "Source file track " + i + ", format: " + mime);
            if (mime.startsWith("audio")) {
                MediaCodec codec = null;
                try {
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    extractor.selectTrack(i);
                } catch (Exception e) {
                    Log.e(TAG, "Configure decoder failed: " + e.getMessage());
                    if (codec != null) {
                        codec.release();
                        codec = null;
                    }
                }
                return codec;
            }
        }
        return null;
    }

    public boolean prepare(String path) {
        // Cleared so that getFileDuration queries the new path again.
        fileDuration = -1;
        mExtractor = createExtractorByFilePath(path);
        if (mExtractor == null)
            return false;

        this.mPath = path;
        this.mCodec = createCodecFromExtractor(mExtractor);
        // Releasing and clearing the extractor makes isPrepared report false for a file without a
        // usable audio track.
        if (mCodec == null) {
            Log.e(TAG, "createCodecFromExtractor failed!");
            mExtractor.release();
            mExtractor = null;
            return false;
        }

        mDecodedDataBuffer = new CircularBuffer(mBufferSize);
        Log.i(TAG, "Prepare decoder success");
        return true;
    }

    public boolean isPrepared() {
        return mExtractor != null;
    }

    public boolean isRunning() {
        return (isPlaying || isThreadRunning);
    }

    public boolean start() {
        // Calling start while already playing counts as success.
        if (isPlaying) {
            Log.w(TAG, "Aleady playing: " + mPath);
            return true;
        }

        if (mPath == null) {
            Log.e(TAG, "Please prepare first");
            return false;
        }

        // After a run the thread releases the codec and clears mCodec, so a later start prepares
        // again here, as it does after a failed prepare.
        if (mPath != null && (mExtractor == null || mCodec == null)) {
            if (!prepare(mPath))
                return false;
        }

        // Both flags are set before the thread starts, so isRunning is true at once and
        // getAudioData cannot mistake the start-up gap for the end of the stream.
        isPlaying = true;
        isThreadRunning = true;
        new Thread(this).start();

        Log.i(TAG, "started");
        return true;
    }

    public void stop() {
        // Only clears the flag. The thread sees it at its next loop check, releases the codec and
        // reports playerStop.
        isPlaying = false;
        Log.i(TAG, "stop index: " + decoderIndex);
    }

    public void seekTo(long timeMS) {
        // Ignored unless playing. The decoder thread applies the request at the start of its next
        // pass that finds buffer space, so a seek waits while the ring is full.
        if (isPlaying) {
            seekRequest = true;
            seekTimeMS = timeMS;
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(-16); // value of ANDROID_PRIORITY_AUDIO

        boolean isFormatSetup = false;

        // Local copies keep this thread on the objects it started with, even if a new prepare
        // replaces the fields.
        MediaCodec codec = mCodec;
        MediaExtractor extractor = mExtractor;
        CircularBuffer buffer = mDecodedDataBuffer;

        totalBytesRead = 0;
        bufferReady = false;
        buffer.clear();

        codec.start();
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean isEOS = false;
        while (!Thread.interrupted() && isPlaying) {
            // When less than one second of space is free, the first time signals playerStart. The
            // thread then sleeps 300 ms and checks again, which paces decoding to the reader.
            if (buffer.getFreeSize() < mMinimalBufferSize) {
                if (!bufferReady) {
                    bufferReady = true;
                    if (playerListener != null)
                        playerListener.playerStart(decoderIndex);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                if (seekRequest) {
                    Log.i(TAG, "Seek to " + seekTimeMS);
                    // Extractor time is in microseconds, hence the factor 1000, and decoding
                    // resumes from the preceding sync sample. The codec is flushed only after it
                    // has reported an output format.
                    extractor.seekTo(seekTimeMS * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    if (isFormatSetup)
                        codec.flush();
                    buffer.clear();
                    // Rebases the byte counter on the seek point. With 2 channels, 1500 ms gives
                    // 2*44100*2*1500/1000 = 264600 bytes, which getAudioTimestamp turns back into
                    // 1500.
                    totalBytesRead = mBufferChannelNumber * TARGET_SAMPLE_RATE * 2 * seekTimeMS / 1000;
                    seekRequest = false;
                    isEOS = false;
                }

                if (!isEOS) {
                    int inputBufferIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    if (inputBufferIndex >= 0) {
                        int sampleSize = extractor.readSampleData(codecInputBuffers[inputBufferIndex], 0);
                        if (sampleSize < 0) {
                            // We shouldn't stop the playback at this point, just pass the EOS
                            // flag to decoder, we will get it again from the
                            // dequeueOutputBuffer
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            Log.i(TAG, "Read sample return: " + sampleSize);
                            isEOS = true;
                        } else {
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int res = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                if (res >= 0) {
                    ByteBuffer outputBuf = codecOutputBuffers[res];
                    // Without a resampler the codec output is copied straight into the ring;
                    // otherwise it passes through the two scratch arrays.
                    if (mResampler == null) {
                        buffer.putData(outputBuf, info.size);
                    } else {
                        outputBuf.get(originalDataBuffer, 0, info.size);
                        // resample
                        int dstSize = mResampler.resample(originalDataBuffer, info.size, resampledDataBuffer, resampledDataBuffer.length);
                        // A result that is zero, negative, or fills the whole scratch array is
                        // dropped with a warning instead of being stored.
                        if (dstSize > 0 && dstSize < resampledDataBuffer.length) {
                            buffer.putData(resampledDataBuffer, 0, dstSize);
                        } else {
                            Log.w(TAG, "Resample return: " + dstSize);
                        }
                    }
                    outputBuf.clear();

                    codec.releaseOutputBuffer(res, false);
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The output array must be fetched again when the codec replaces its buffers.
                    codecOutputBuffers = codec.getOutputBuffers();
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Subsequent data will conform to new format.
                    MediaFormat format = codec.getOutputFormat();
                    mSrcRate = format.getInteger("sample-rate");
                    mSrcChannelNumber = format.getInteger("channel-count");
                    Log.i(TAG, "Source sample rate: " + mSrcRate + ", channel number: " + mSrcChannelNumber);

                    // A resampler is created only when the rate differs. A 44100 Hz source with
                    // another channel count is stored unconverted, which mBufferChannelNumber
                    // records. If init fails, data is stored at the source rate.
                    if (mSrcRate != TARGET_SAMPLE_RATE) {
                        mResampler = new FlyAudioResampler();
                        if (!mResampler.init(mSrcChannelNumber, mSrcRate, TARGET_CHANNEL_NUMBER, TARGET_SAMPLE_RATE)) {
                            Log.w(TAG, "init resampler failed!");
                            mResampler = null;
                        } else {
                            originalDataBuffer = new byte[mMinimalBufferSize];
                            resampledDataBuffer = new byte[mMinimalBufferSize];
                        }
                    }
                    mBufferChannelNumber = (mResampler != null) ? TARGET_CHANNEL_NUMBER : mSrcChannelNumber;

                    isFormatSetup = true;
                } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output yet, try again on the next loop
                } else {
                    Log.w(TAG, "unexpected result from dequeueOutputBuffer: " + res);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            // info.flags holds the flags of the last dequeued output, so the loop ends only after
            // the decoder itself has emitted end of stream.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i(TAG, "File EOF.");
                break;
            }
        }

        // The codec is released after every run. mCodec is cleared only if no new prepare has
        // replaced it, so the next start prepares again.
        codec.stop();
        codec.release();
        if (mCodec == codec)
            mCodec = null;
        extractor.release();
        if (mResampler != null) {
            mResampler.uninit();
            mResampler = null;
        }

        // A file too short to fill the ring still triggers playerStart, so the reader can drain
        // what was decoded.
        if (isPlaying && !bufferReady) {
            bufferReady = true;
            if (playerListener != null)
                playerListener.playerStart(decoderIndex);
        }

        // Only a stop reports playerStop here. When the loop ends while still playing,
        // getAudioData sends playerStop later, once the ring is empty.
        if (!isPlaying) {
            if (playerListener != null)
                playerListener.playerStop(decoderIndex);
        }
        isThreadRunning = false;
        Log.i(TAG, "Thread exit.");
    }

    // interface IFlyMediaDataProvider2
    @Override
    public int getAudioData(byte[] buffer, int offset, int length) {
        // The thread has finished and the ring is empty, so playing is cleared and playerStop
        // fires once. Later calls fall through to -1.
        if (isPlaying && !isThreadRunning && mDecodedDataBuffer != null && mDecodedDataBuffer.getDataSize() <= 0) {
            Log.i(TAG, "Read EOF!");
            isPlaying = false;
            if (playerListener != null)
                playerListener.playerStop(decoderIndex);
            return -1;
        }

        if (mDecodedDataBuffer != null && isPlaying && bufferReady) {
            int availableSize = mDecodedDataBuffer.getDataSize();
            // Returns at most what is buffered, possibly 0, and adds it to the timestamp counter;
            // -1 means not playing or still filling.
            int toReadSize = (availableSize < length) ? availableSize : length;
            int readSize = mDecodedDataBuffer.getData(buffer, offset, toReadSize);

            totalBytesRead += readSize;
            return readSize;
        }

        return -1;
    }

    @Override
    public long getAudioTimestamp() {
        // Converts bytes to milliseconds. For example, 352800 bytes of stereo gives
        // 352800*1000/176400 = 2000.
        return totalBytesRead * 1000 / (mBufferChannelNumber * TARGET_SAMPLE_RATE * 2);
    }

    public long getFileDuration() {
        // Returns 0 when not prepared. Otherwise the native duration is fetched once and cached
        // until the next prepare.
        if (!isPrepared()) {
            return 0;
        } else {
            if (fileDuration < 0) {
                fileDuration = FlyMixerAdaptor.getFileDuration(mPath);
                Log.i(TAG, "File duration:" + fileDuration);
            }
            return fileDuration;
        }
    }
}

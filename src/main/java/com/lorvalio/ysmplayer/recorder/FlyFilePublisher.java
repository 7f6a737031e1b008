/*
 * Feeds microphone PCM through an AacEncoder and writes its AAC output, plus H.264 frames from the
 * hardware path, into an MP4 MediaMuxer. startPublish opens the muxer with the audio track; when
 * video is expected the muxer starts only in onRecvConfigurationData once the SPS/PPS add the
 * video track, and until then writeSample drops everything. The audio timeline comes from the
 * count of PCM bytes fed, so the encoder stamps, getWriterAudioPts and resume all share
 * audioBytesWritten. Muxer, track and last-timestamp fields are read and changed only under
 * muxerLock.
 */
package com.lorvalio.ysmplayer.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Writes a recording to an MP4 file: microphone PCM is encoded to AAC here, H.264 comes encoded
 * from the hardware video recorders. While the write flag is 0 nothing is written; when it turns
 * 1, the first audio ignore bytes are skipped and the timeline starts.
 */
public class FlyFilePublisher implements IFlyMediaCompressedDataReceiver, EncodedFrameListener {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.FlyFilePublisher";
    /**
     * Annex-B start code put before the SPS and PPS stored as csd-0 and csd-1.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};
    /**
     * The position in this table is the AAC sampling-frequency index used in audioSpecificConfig.
     */
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private int contentType = 0;
    private int sampleRate = 44100;
    private int channelNumber = 1;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoFps = 0;
    private int audioBitrate = 64000;

    private volatile int writeFlag = 1;
    /**
     * Counts down as onRecvAudioData skips bytes, so a skip can span several calls.
     */
    private int audioIgnoreBytes = 0;
    private volatile boolean publishing = false;
    private volatile boolean paused = false;
    /**
     * Wall-clock ms when writing began; 0 means not yet, and FlyVideoRecorder keeps no frames
     * until it is positive.
     */
    private volatile long videoStartTime = 0;

    private final Object muxerLock = new Object();
    private MediaMuxer muxer = null;
    private boolean muxerStarted = false;
    private int audioTrack = -1;
    private int videoTrack = -1;
    /**
     * Last pts written per track in µs; -1 lets a first sample at 0 through, and later samples
     * must be strictly greater.
     */
    private long lastAudioPtsUs = -1;
    private long lastVideoPtsUs = -1;
    private AacEncoder aacEncoder = null;
    private boolean rawVideoWarned = false;

    private long audioBytesWritten = 0;
    private long totalBytes = 0;
    private long videoFrames = 0;
    private long publishStartTime = 0;

    /** contentType 0 or less records audio only; above 0 audio and video. */
    public boolean initPublisher(int contentType) {
        this.contentType = contentType;
        return true;
    }

    public void destroyPublisher() {
        stopPublish();
    }

    /**
     * The values are used at the next startPublish, where the formats and encoder are built.
     */
    public void setCodecInfo(int sampleRate, int channels, int width, int height, int fps, int keyFrameInterval, int quality) {
        this.sampleRate = sampleRate;
        this.channelNumber = channels;
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoFps = fps;
    }

    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    public void setWriteFlag(int flag) {
        writeFlag = flag;
        // The start time is set only the first time the flag turns 1 during a publish, not on
        // every toggle.
        if (flag == 1 && publishing && videoStartTime <= 0) {
            videoStartTime = System.currentTimeMillis();
        }
    }

    public void setAudioIgnoreBytes(int bytes) {
        audioIgnoreBytes = bytes;
    }

    private boolean hasVideo() {
        // Video also needs a non-zero frame size; otherwise the file is audio only and the muxer
        // starts right away.
        return contentType > 0 && videoWidth > 0 && videoHeight > 0;
    }

    public boolean startPublish(String path) {
        if (publishing) {
            Log.w(TAG, "Already publishing!");
            return false;
        }
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelNumber);
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig()));
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
            audioTrack = muxer.addTrack(audioFormat);
        } catch (Exception e) {
            Log.e(TAG, "Open file failed: " + path + ": " + e.getMessage());
            // Releasing here leaves muxer null, so no later callback can add a track to it.
            releaseMuxer();
            return false;
        }
        aacEncoder = new AacEncoder();
        aacEncoder.setFrameListener(this);
        aacEncoder.setSampleRate(sampleRate);
        aacEncoder.setChannelCount(channelNumber);
        aacEncoder.setOutputBitrate(audioBitrate);
        if (!aacEncoder.initWriter() || !aacEncoder.open(null)) {
            releaseMuxer();
            return false;
        }
        // With video the muxer starts once the SPS/PPS arrive and the video track can be added.
        if (!hasVideo()) {
            startMuxer();
        }
        audioBytesWritten = 0;
        totalBytes = 0;
        videoFrames = 0;
        publishStartTime = System.currentTimeMillis();
        // If writes are held (flag 0) the start time stays 0 until setWriteFlag(1).
        videoStartTime = writeFlag == 1 ? publishStartTime : 0;
        paused = false;
        publishing = true;
        Log.i(TAG, "startPublish: " + path);
        return true;
    }

    public void stopPublish() {
        if (!publishing) {
            return;
        }
        // publishing is cleared first, so canReceiveData turns false before the encoder closes.
        publishing = false;
        aacEncoder.close();
        releaseMuxer();
        Log.i(TAG, "stopPublish: audio " + getWriterAudioPts() + " ms, " + videoFrames + " video frames");
    }

    private void startMuxer() {
        synchronized (muxerLock) {
            muxer.start();
            muxerStarted = true;
        }
    }

    private void releaseMuxer() {
        synchronized (muxerLock) {
            if (muxer != null) {
                try {
                    // MediaMuxer.stop throws when the muxer was never started, for example a video
                    // file that never received SPS/PPS.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "muxer stop: " + e.getMessage());
                }
                muxer.release();
            }
            muxer = null;
            muxerStarted = false;
            // Resetting tracks and timestamps lets the next startPublish begin from a clean state.
            audioTrack = videoTrack = -1;
            lastAudioPtsUs = lastVideoPtsUs = -1;
        }
    }

    /** The 2-byte AAC-LC AudioSpecificConfig: object type 2, rate index, channels. */
    private byte[] audioSpecificConfig() {
        // Defaults to index 4 (44100) when the rate is not in the table; the loop keeps the last
        // match.
        int index = 4;
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == sampleRate) {
                index = i;
            }
        }
        // Object type in the top 5 bits, rate index in the next 4, channels in the next 4. E.g.
        // 44100 mono gives 0x1000 | 0x200 | 0x8 = 0x1208, bytes 0x12 0x08.
        int config = (2 << 11) | (index << 7) | (channelNumber << 3);
        return new byte[]{(byte) (config >> 8), (byte) config};
    }

    private void writeSample(boolean video, byte[] data, int offset, int size, long ptsUs, int flags) {
        synchronized (muxerLock) {
            int track = video ? videoTrack : audioTrack;
            long last = video ? lastVideoPtsUs : lastAudioPtsUs;
            // Drops samples before the muxer starts, on a missing track, with a negative pts, or
            // not after the last pts of that track.
            if (!muxerStarted || track < 0 || ptsUs < 0 || ptsUs <= last) {
                return;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, size, ptsUs, flags);
            // slice makes the buffer start at offset, matching the 0 offset given in info.
            muxer.writeSampleData(track, ByteBuffer.wrap(data, offset, size).slice(), info);
            if (video) {
                lastVideoPtsUs = ptsUs;
                videoFrames++;
            } else {
                lastAudioPtsUs = ptsUs;
            }
            totalBytes += size;
        }
    }

    public void pause() {
        paused = true;
    }

    /** Goes on at pts (ms): audio written later is stamped from there on. */
    public void resume(long pts) {
        // Converts ms to PCM bytes, e.g. 2000 ms at 44100 Hz mono is 176400 bytes. The count only
        // moves forward and is rounded down to a whole sample frame.
        long bytes = pts * sampleRate * channelNumber * 2 / 1000;
        if (bytes > audioBytesWritten) {
            audioBytesWritten = bytes - bytes % (channelNumber * 2);
        }
        paused = false;
    }

    public int getVideoFps() {
        long elapsed = System.currentTimeMillis() - publishStartTime;
        // Average frames per second since startPublish, counting only frames the muxer accepted.
        return (publishing && elapsed > 0) ? (int) (videoFrames * 1000 / elapsed) : 0;
    }

    public long getWriterAudioPts() {
        // E.g. 176400 bytes at 44100 Hz mono gives 2000 ms.
        return audioBytesWritten * 1000 / (sampleRate * channelNumber * 2);
    }

    /** Average output rate in kbit/s since the start. */
    public double getBW() {
        long elapsed = System.currentTimeMillis() - publishStartTime;
        // Bits over ms equals kbit/s; totalBytes counts only samples written to the muxer.
        return (publishing && elapsed > 0) ? totalBytes * 8.0 / elapsed : 0;
    }

    // IFlyMediaDataReceiver
    @Override
    public void onRecvAudioData(byte[] data, int len) {
        if (!canReceiveData()) {
            return;
        }
        int offset = 0;
        // E.g. ignore 3000 and reads of 2048: the first call is skipped whole, leaving 952, and
        // the next call starts at offset 952.
        if (audioIgnoreBytes > 0) {
            offset = Math.min(audioIgnoreBytes, len);
            audioIgnoreBytes -= offset;
        }
        if (len - offset <= 0) {
            return;
        }
        // The stamp is the position of this chunk's first byte, taken before the count grows.
        aacEncoder.offerEncoderWithTs(data, offset, len - offset, getWriterAudioPts());
        audioBytesWritten += len - offset;
    }

    @Override
    public void onRecvVideoData(byte[] y, byte[] u, byte[] v, int width, int height) {
        warnRawVideo();
    }

    @Override
    public void onRecvVideoDataNV21(byte[] yuv, int width, int height, boolean verticalFlip, int rotateDegree) {
        warnRawVideo();
    }

    @Override
    public void onRecvVideoDataRGBA(byte[] data, int width, int height, boolean verticalFlip, int rotateDegree) {
        warnRawVideo();
    }

    private void warnRawVideo() {
        if (!rawVideoWarned) {
            rawVideoWarned = true;
            Log.w(TAG, "Raw video needs the native software encoder; use hardware encoding. Frames dropped.");
        }
    }

    @Override
    public boolean canReceiveData() {
        return publishing && !paused && writeFlag == 1;
    }

    @Override
    public long getVideoStartTime() {
        return videoStartTime;
    }

    // IFlyMediaCompressedDataReceiver
    @Override
    public boolean canReceiveVideoData() {
        return canReceiveData() && hasVideo();
    }

    @Override
    public void onRecvCompressedVideoData(byte[] data, int len, long timestamp, boolean isKeyFrame) {
        if (canReceiveVideoData()) {
            // Timestamps arrive in ms; the muxer needs µs.
            writeSample(true, data, 0, len, timestamp * 1000, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }

    @Override
    public void onRecvCompressedAudioData(byte[] data, int len, long timestamp) {
        if (canReceiveData()) {
            writeSample(false, data, 0, len, timestamp * 1000, 0);
        }
    }

    @Override
    public void onRecvConfigurationData(byte[] sps, int spsSize, byte[] pps, int ppsSize) {
        synchronized (muxerLock) {
            // The video track is added once, before the muxer starts; later parameter sets are
            // ignored.
            if (muxer == null || muxerStarted || !hasVideo()) {
                return;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
            format.setByteBuffer("csd-0", withStartCode(sps, spsSize));
            format.setByteBuffer("csd-1", withStartCode(pps, ppsSize));
            videoTrack = muxer.addTrack(format);
            startMuxer();
        }
    }

    private static ByteBuffer withStartCode(byte[] nal, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(START_CODE.length + size);
        // flip sets the limit at the written size and the position back to 0, so the format reads
        // the whole NAL with its start code.
        buffer.put(START_CODE).put(nal, 0, size).flip();
        return buffer;
    }

    // EncodedFrameListener of the AAC encoder; the codec config is written as csd-0 already.
    @Override
    public void frameReceived(byte[] data, int size, long timestamp, boolean isConfigFrame) {
        // Config frames are skipped because csd-0 already comes from audioSpecificConfig at
        // startPublish.
        if (!isConfigFrame) {
            writeSample(false, data, 0, size, timestamp * 1000, 0);
        }
    }

    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        Log.w(TAG, "avcParametersSetsEstablished: should not receive this!");
    }

    @Override
    public void encodeError(int errorCode) {
        Log.e(TAG, String.format("AAC encodeError: 0x%x(%d)", errorCode, errorCode));
    }
}

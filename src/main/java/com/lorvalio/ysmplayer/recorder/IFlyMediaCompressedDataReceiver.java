/*
 * Adds encoded-data entry points to a raw-data publisher. FlyVideoRecorderHardware casts its
 * receiver to this type and feeds it H.264 frames and SPS/PPS.
 */
package com.lorvalio.ysmplayer.recorder;

/**
 * A publisher that also takes encoded data: H.264 frames and their SPS/PPS, and AAC frames.
 * Timestamps are milliseconds from the video start time.
 */
public interface IFlyMediaCompressedDataReceiver extends IFlyMediaDataReceiver {
    boolean canReceiveVideoData();

    void onRecvCompressedVideoData(byte[] data, int len, long timestamp, boolean isKeyFrame);

    void onRecvCompressedAudioData(byte[] data, int len, long timestamp);

    /**
     * FlyVideoRecorderHardware always passes each array's full length as its size.
     */
    void onRecvConfigurationData(byte[] sps, int spsSize, byte[] pps, int ppsSize);
}

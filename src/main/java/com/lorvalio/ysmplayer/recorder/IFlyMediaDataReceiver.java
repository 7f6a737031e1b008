/*
 * Raw-media entry points of a publisher: audio bytes, and video as separate Y/U/V planes, NV21 or
 * RGBA. The last two come with a vertical-flip flag and a rotation in degrees.
 */
package com.lorvalio.ysmplayer.recorder;

/**
 * Input of a publisher: raw audio and video from the recorders.
 */
public interface IFlyMediaDataReceiver {
    void onRecvAudioData(byte[] data, int len);

    void onRecvVideoData(byte[] y, byte[] u, byte[] v, int width, int height);

    void onRecvVideoDataNV21(byte[] yuv, int width, int height, boolean verticalFlip, int rotateDegree);

    void onRecvVideoDataRGBA(byte[] data, int width, int height, boolean verticalFlip, int rotateDegree);

    boolean canReceiveData();

    /** Wall clock time (ms) the output's timeline starts at, 0 or less before it is known. */
    long getVideoStartTime();
}

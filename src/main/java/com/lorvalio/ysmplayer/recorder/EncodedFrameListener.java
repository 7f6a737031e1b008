/*
 * FlyFilePublisher implements this to take AAC frames from its AacEncoder. It writes frames that
 * are not config frames and only logs parameter sets and errors.
 */
package com.lorvalio.ysmplayer.recorder;

/**
 * Output of the encoders: frames with their timestamp (ms), the H.264 parameter sets, and errors.
 */
public interface EncodedFrameListener {
    void frameReceived(byte[] data, int size, long timestamp, boolean isKeyOrConfigFrame);

    void avcParametersSetsEstablished(byte[] sps, byte[] pps);

    void encodeError(int errorCode);
}

/*
 * Calls that set up, run, pause and tear down audio capture, and that adjust its channels, sample
 * rate, record buffering, mic echo and volume.
 */
package com.lorvalio.ysmplayer.recorder;

/**
 * Audio recorder as the RTMP recorders drive it.
 */
public interface IFlyAudioRecorder {
    boolean initRecorder(int sampleRate);

    boolean isRunning();

    void destroy();

    boolean startRecording();

    void stopRecording();

    boolean pause();

    void resume();

    void setChannelNumber(int channels);

    void setSampleRate(int sampleRate);

    void setUseDoubleRecBuffer(int bufCount);

    boolean enableMicEcho(boolean enable);

    boolean isMicEchoEnabled();

    void setVolume(int value);
}

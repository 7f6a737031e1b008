/*
 * Calls that drive a camera recorder: init and destroy, preview and recording, pause and resume,
 * camera settings such as resolution, fps, zoom and colour effect, snapshots, and output tweaks.
 * In FlyVideoRecorderHardware, initVideoRecorder must come before startPreview, because the
 * encoder that startPreview opens is created in init.
 */
package com.lorvalio.ysmplayer.recorder;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.util.List;

/**
 * Camera (or screen) video recorder as the recorders drive it.
 */
public interface IFlyVideoRecorderController {
    boolean initVideoRecorder(int screenRotation);

    void destroyVideoRecorder();

    void setCameraResolution(int width, int height, boolean crop, boolean wildScreen);

    void setBandwidth(int bandwidth);

    void setCameraFps(int fps);

    void setScreenRotation(int rotation);

    void setSimulatedScreenRotation(boolean enabled, int rotation);

    boolean startPreview(int cameraId);

    void stopPreview();

    boolean startRecording();

    void stopRecording();

    void pause();

    /**
     * FlyVideoRecorderHardware passes the timestamp to its encoder's updateStartTimestamp, and
     * ignores the call when not paused.
     */
    void resume(long timestamp);

    int getCameraMaxZoom();

    void setCameraZoom(int zoom);

    List<String> getSupportedColorEffects();

    void setColorEffect(String effect);

    int getCameraId();

    int getOutputFrameWidth();

    int getOutputFrameHeight();

    void setSnapshotListener(IFlySnapshotListener listener);

    void takeSnapshot();

    void setTestMode(int mode);

    void setScaleOutputSizeToHalf(boolean half);

    void setNotMirrorFrontCamera(boolean notMirror);

    void setWrongUVColor(boolean wrong);
}

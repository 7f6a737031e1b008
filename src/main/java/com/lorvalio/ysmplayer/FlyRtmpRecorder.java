package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Audio/video recorder and live interface implementation
 */
public class FlyRtmpRecorder implements Handler.Callback, IFlySnapshotListener {
    private static final String TAG = FlyRtmpRecorder.class.getName();

    private static final int OPTIONAL_CAMERA_WIDTH = 640;
    private static final int OPTIONAL_CAMERA_HEIGHT = 480;
    private static final int OUTPUT_VIDEO_WIDTH = 320;
    private static final int OUTPUT_VIDEO_HEIGHT = 240;

    private static final int MESSAGE_RECONNECT_PUBLISHER = 0xFF01;
    private static final int MESSAGE_SNAPSHOT_ARRIVED = 0xFF02;

    private boolean recorderRunning = false;
    private boolean isReconnectNeed = false;
    private boolean isPublisherStarted = false;

    private IFlyVideoRecorderController videoRecorder = null;
    private FlyAudioRecorder audioRecorder = null;
    private FlyRtmpPublisher rtmpPublisher = null;
    private SurfaceView surfaceView = null;
    private Activity activity = null;

    private int wantedCameraPreviewWidth = OUTPUT_VIDEO_WIDTH;
    private int wantedCameraPreviewHeight = OUTPUT_VIDEO_HEIGHT;
    private int currentCameraId = -1;
    private int videoFps = 24;
    private int screenRotation = 0;
    private boolean useSimulatedScreenRotation = false;
    private int simulatedScreenRotation = 0;
    private int bandwidth = 300 * 1000;
    private boolean useHardwareEncodeOnVideo = false;

    private boolean enableGPUFilter = false;
    private boolean wildScreenModePortrait = false;
    private boolean scaleOutputSizeToHalf = false;
    private boolean cropOutputImage = false;
    private boolean doNotMirrorFrontCamera = false;

    private boolean audioMute = false;
    private boolean videoMute = false;

    private boolean savingFilePaused = false;
    private int audioSampleRate = 22050;
    private int audioBitrate = 64 * 1000;
    private String rtmpUrl = null;

    private YuvImage snapshotImage = null;
    private int snapshotImageCropRight = 0;
    private int snapshotImageCropBottom = 0;
    private int snapshotImageRotation = 0;

    private Handler messageHandler = null;
    private IFlyMediaCallback statusCallback = null;
    private IFlySnapshotListener snapshotListener = null;

    /**
     * Class constructor
     *
     * @param holder surface view holder
     */
    public FlyRtmpRecorder(SurfaceView holder, Activity activity) {
        messageHandler = new Handler(this);

        surfaceView = holder;
        this.activity = activity;
        rtmpPublisher = new FlyRtmpPublisher(messageHandler);
        audioRecorder = new FlyAudioRecorder(messageHandler, rtmpPublisher);
    }

    /**
     * Set status callback listener
     *
     * @param cb callback listener
     */
    public void setStatusCallback(IFlyMediaCallback cb) {
        statusCallback = cb;
    }

    /**
     * Set snapshot image listener
     *
     * @param cb snapshot listener
     */
    public void setSnapshotListener(IFlySnapshotListener cb) {
        snapshotListener = cb;
    }

    /**
     * Initialize audio and video recorders
     *
     * @param orientation device rotation，usually is 0
     * @return true if initialization succeed, or false
     */
    public boolean initRecorder(int orientation) {
        if (isVideoEnabled()) {
            if ((Build.VERSION.SDK_INT >= 16) && useHardwareEncodeOnVideo) {
                if (enableGPUFilter) {
                    videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, activity,
                            rtmpPublisher, surfaceView);
                } else {
                    videoRecorder = new FlyVideoRecorderHardware(messageHandler,
                            rtmpPublisher, surfaceView);
                }
            } else {
                if (enableGPUFilter) {
                    videoRecorder = new GpuImageVideoRecorder(messageHandler, activity,
                            rtmpPublisher, surfaceView);
                } else {
                    videoRecorder = new FlyVideoRecorder(messageHandler,
                            rtmpPublisher, surfaceView);
                }
            }
        }

        // videoRecorder is assigned only inside the isVideoEnabled() branch, so if that check ever
        // returned false this call would throw; here it always returns true.
        if (!videoRecorder.initVideoRecorder(orientation)) {
            return false;
        }

        // The requested rate is replaced by the best fit found for the device, and the audio
        // recorder and publisher are both given this adjusted value, so they agree even when the
        // caller asked for an unsupported rate.
        audioSampleRate = FlyMediaUtils.findBestFitAudioSampeRate(audioSampleRate);
        if (!audioRecorder.initRecorder(audioSampleRate)) {
            return false;
        }

        // The publisher is initialised last, after both recorders succeed; any earlier failure
        // returns false with the publisher left uninitialised.
        if (!rtmpPublisher.initPublisher(audioSampleRate)) {
            return false;
        }

        // set screen rotation
        screenRotation = orientation;

        // Settings stored by the setters before initRecorder are pushed to the video recorder only
        // here, so setters that only store a field and are called after initRecorder have no
        // effect until the next initRecorder.
        videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
        videoRecorder.setCameraFps(videoFps);
        videoRecorder.setBandwidth(bandwidth);

        // Optional flags are forwarded only when set, so the video recorder and publisher keep
        // their own defaults otherwise.
        if(scaleOutputSizeToHalf){
            videoRecorder.setScaleOutputSizeToHalf(true);
        }
        if(doNotMirrorFrontCamera){
            videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);
        }

        if(useSimulatedScreenRotation){
            videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
        }

        // This object receives snapshots from the video recorder and re-posts them to
        // messageHandler before passing them on to the caller's listener.
        videoRecorder.setSnapshotListener(this);

        if (useHardwareEncodeOnVideo) {
            rtmpPublisher.setHardwareEncoding(true);
        }

        // Mute state set before initRecorder is only stored in the fields, so it is re-applied to
        // the publisher here.
        rtmpPublisher.setAudioBitrate(audioBitrate);
        if (audioMute) {
            rtmpPublisher.muteAudio(audioMute);
        }
        if (videoMute) {
            rtmpPublisher.muteVideo(videoMute);
        }
        return true;
    }

    /**
     * Enable or disable the GPU image filter on the recorder
     *
     * @param enable true to enable filter, false to disable
     */
    public void enableSoftwareFilter(boolean enable) {
        enableGPUFilter = enable;
    }

    /**
     * Enable auto reconnect on stream publish error.
     *
     * @param autoReconnect true to enable, false to disable
     */
    public void setAutoReconnect(boolean autoReconnect) {
        isReconnectNeed = autoReconnect;
    }

    /**
     * Set camera preview size, bandwidth and fps，you can call this method before
     * starting camera preview.
     *
     * @param width preview width
     * @param height preview height
     * @param bandwidth bandwidth estimate
     * @param fps video frame rate
     */
    public void setCustomPreviewResolution(int width, int height, int bandwidth, int fps) {
        wantedCameraPreviewWidth = width;
        wantedCameraPreviewHeight = height;
        this.bandwidth = bandwidth;
        videoFps = fps;
    }

    public void setWildScreenPortraitMode(boolean wildScreenModePortrait) {
        this.wildScreenModePortrait = wildScreenModePortrait;
    }

    /**
     * Set whether scale the output image to half the size of camera image
     *
     * @param scale camera image output size
     */
    public void setScaleOutputSizeToHalf(boolean scale) {
        scaleOutputSizeToHalf = scale;
    }

    /**
     * Set if do not mirror the video of front camera
     *
     * @param notMirror true to disable mirror, false to enable mirror
     */
    public void setDoNotMirrorFrontCamera(boolean notMirror) {
        doNotMirrorFrontCamera = notMirror;
    }

    /**
     * Set whether to crop the output image
     *
     * @param cropOutput true to crop the output image
     */
    public void setCropOutputImage(boolean cropOutput) {
        cropOutputImage = cropOutput;
    }

    /**
     * Set audio recorder sample rate
     *
     * @param sampleRate the sample rate
     */
    public void setAudioRecorderSampleRate(int sampleRate) {
        audioSampleRate = sampleRate;
    }

    /**
     *  Set audio recorder bitrate
     *
     * @param bitrate the bitrate, such as 64000
     */
    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    /**
     * Set audio recorder volume
     *
     * @param value volume value
     */
    public void setRecorderVolume(int value) {
        audioRecorder.setVolume(value);
    }

    /**
     * Set screen rotation
     *
     * @param rotation the rotation 0,90,180,270
     */
    public void setScreenRotation(int rotation) {
        // The rotation is stored even before the video recorder exists; initRecorder then
        // overwrites it with its orientation argument.
        screenRotation = rotation;
        if (videoRecorder != null) {
            videoRecorder.setScreenRotation(screenRotation);
        }
    }

    /**
     * Set simulated screen rotation
     *
     * @param useSimulatedRotation set true to enable
     * @param simulatedRotation the rotation 0,90,180,270, valid only when useSimulatedRotation was set value as true.
     */
    public void setSimulatedScreenRotation(boolean useSimulatedRotation, int simulatedRotation) {
        useSimulatedScreenRotation = useSimulatedRotation;
        simulatedScreenRotation = simulatedRotation;
        if (videoRecorder != null) {
            videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
        }
    }

    /**
     * Set using hardware encoding on video
     *
     * @param enable true to enable hardware encoding, false to software encode
     */
    public void setHardwareEncode(boolean enable) {
        // Read only in initRecorder, where it picks the recorder class and enables publisher
        // hardware encoding, so changing it after initialisation does not switch encoders.
        Log.w(TAG, "Hardware encode: " + enable);
        useHardwareEncodeOnVideo = enable;
    }

    /**
     * Mute or un-mute audio encoding
     *
     * @param mute true to mute, false to un-mute
     */
    public void muteAudio(boolean mute) {
        audioMute = mute;
        // Unlike the other settings, mute is forwarded at once, because rtmpPublisher is created
        // in the constructor and always exists.
        rtmpPublisher.muteAudio(audioMute);
    }

    /**
     * Mute or un-mute video encoding
     * @param mute true to mute, false to un-mute
     */
    public void muteVideo(boolean mute) {
        videoMute = mute;
        rtmpPublisher.muteVideo(videoMute);
    }

    /**
     * Get mute or un-mute video status
     * @return true if muted, false if un-muted
     */
    public boolean isVideoMute() {
        return videoMute;
    }

    /**
     * Get mute or un-mute audio status
     * @return true if muted, false if un-muted
     */
    public boolean isAudioMute() {
        return audioMute;
    }

    /**
     * Destroy recorder.
     * call this when the recorder will not be used anymore.
     */
    public void destroy() {
        if ((audioRecorder != null) && audioRecorder.isRunning()) {
            audioRecorder.stopRecording();
        }
        if (rtmpPublisher != null) {
            rtmpPublisher.destroyPublisher();
        }
        if (videoRecorder != null) {
            videoRecorder.destroyVideoRecorder();
        }
    }

    /**
     * Whether the recorder is running now.
     * @return true if recorder is running, or false
     */
    public boolean isRunning() {
        // The audio recorder is checked too, so this can report running while publishing is
        // stopped if audio capture is still active.
        return (recorderRunning || audioRecorder.isRunning());
    }

    /**
     * Get current camera id
     * @return current camera id, or -1 if there is no video recorder
     */
    public int getCameraId() {
        int id = -1;
        if (videoRecorder != null) {
            id = videoRecorder.getCameraId();
        }
        return id;
    }

    /**
     * Start camera preview, after the preview started, you can start
     * publishing stream using start() method later.
     *
     * @param cameraId the target camera id
     * @return true if succeed, false if failed
     */
    public boolean startPreview(int cameraId) {
        // The requested resolution is re-applied only when the camera changes, which undoes a
        // 640x480 fallback left from an earlier failed start on another camera.
        if (currentCameraId != cameraId) {
            videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
        }

        // The id is recorded before the attempt, so start() retries this camera even if the
        // preview failed.
        currentCameraId = cameraId;
        if (!videoRecorder.startPreview(cameraId)) {
            Log.w(TAG, "startPreview failed: " + cameraId);
            // try to open camera with optional resolution
            videoRecorder.setCameraResolution(OPTIONAL_CAMERA_WIDTH, OPTIONAL_CAMERA_HEIGHT, cropOutputImage, wildScreenModePortrait);
            if (!videoRecorder.startPreview(cameraId)) {
                Log.w(TAG, "startPreview failed again: " + cameraId);
                return false;
            } else {
                Log.w(TAG, "startPreview optional: " + cameraId);
            }
        } else {
            Log.i(TAG, "startPreview: " + cameraId);
        }

        return true;
    }

    /**
     * Stop camera preview
     */
    public void stopPreview() {
        videoRecorder.stopPreview();
    }

    /**
     * Start publishing stream to server
     *
     * @param rtmpUrl rtmp url target to
     * @return true if succeed or false
     */
    public boolean start(String rtmpUrl) {
        if (rtmpUrl == null) {
            Log.e(TAG, "start failed: null rtmp url!");
            return false;
        }
        // A second start while running returns true without changing the URL; call stop() first to
        // publish somewhere else.
        if (recorderRunning) {
            return true;
        }
        // Set before the steps below so that stop() on a failure path, which returns at once when
        // not running, actually tears down what was started.
        recorderRunning = true;

        // With no camera chosen by startPreview, camera 0 is used.
        int startCameraId = currentCameraId < 0 ? 0 : currentCameraId;

        if (!startPreview(startCameraId)) {
            recorderRunning = false;
            return false;
        }

        if (!videoRecorder.startRecording()) {
            stopPreview();
            recorderRunning = false;
            return false;
        }

        if (!audioRecorder.startRecording()) {
            // stop() also clears recorderRunning, so the assignment after it only guarantees the
            // flag is false.
            stop();
            recorderRunning = false;
            return false;
        }
        // The publisher learns the output frame size only after video recording starts; -1 leaves
        // the other codec values unset.
        rtmpPublisher.setCodecInfo(-1, -1, videoRecorder.getOutputFrameWidth(),
                videoRecorder.getOutputFrameHeight(), -1, -1);

        // The URL is kept so a delayed reconnect can publish to it again; stop() clears it, which
        // cancels any reconnect still pending.
        this.rtmpUrl = rtmpUrl;
        if (!rtmpPublisher.startPublish(this.rtmpUrl)) {
            stop();
            recorderRunning = false;
            return false;
        }
        return true;
    }

    /**
     * Stop publishing stream. It is OK to call this method when
     * recorder was not started before.
     *
     * @return always true
     */
    public boolean stop() {
        // Calling this repeatedly is allowed, and it returns true each time.
        if (!recorderRunning) {
            return true;
        }
        recorderRunning = false;
        rtmpUrl = null;

        // Capture stops before the publisher, so no new frames are handed to a publisher that is
        // shutting down.
        videoRecorder.stopPreview();
        videoRecorder.stopRecording();
        audioRecorder.stopRecording();
        rtmpPublisher.stopPublish();
        return true;
    }

    /**
     * Start saving to file while publishing stream.
     *
     * @param saveFilePath the local file path
     * @return true if succeed or false
     */
    public boolean startSaveToFile(String saveFilePath) {
        // The pause flag is tracked only here and does not reflect pause state changed inside the
        // publisher by other means.
        savingFilePaused = false;
        return rtmpPublisher.startSaveToFile(saveFilePath);
    }

    /**
     * call this method to stop save stream to file
     */
    public void stopSaveToFile() {
        rtmpPublisher.stopSaveToFile();
    }

    /**
     * Is recorder in save to file mode
     * @return true if recorder is saving to file
     */
    public boolean isSavingToFile() {
        return rtmpPublisher.isSavingToFile();
    }

    /**
     * Pause saving file
     * @return true if succeed
     */
    public boolean pauseSaveToFile() {
        savingFilePaused = true;
        return rtmpPublisher.pause();
    }

    /**
     * Resume save to file
     * @return true if succeed
     */
    public boolean resumeSaveToFile() {
        savingFilePaused = false;
        return rtmpPublisher.resume();
    }

    /**
     * Check is save to file paused or not
     *
     * @return true if saving to file paused
     */
    public boolean isSaveToFilePaused() {
        return savingFilePaused;
    }

    /**
     * Take a snapshot image, it is delivered to the snapshot listener
     */
    public void takeSnapshot() {
        videoRecorder.takeSnapshot();
    }

    /**
     * Get current video frame rate (FPS)
     */
    public int getVideoFps() {
        return rtmpPublisher.getVideoFps();
    }

    /**
     * Get current upload bandwidth
     * @return current bandwidth reported by the publisher
     */
    public double getBW() {
        return rtmpPublisher.getBW();
    }

    /**
     * Get supported camera color effects;
     * @return string list of the supported color effects, or null if NOT supported.
     */
    public List<String> getSupportedColorEffects() {
        if (isVideoEnabled() && (videoRecorder != null)) {
            return videoRecorder.getSupportedColorEffects();
        }
        return null;
    }

    /**
     * Set video color effect/filter
     * @param colorEffect the color effect to set
     */
    public void setColorEffect(String colorEffect) {
        if (isVideoEnabled() && (videoRecorder != null)) {
            videoRecorder.setColorEffect(colorEffect);
        }
    }

    private boolean doReconnectIfNeed() {
        // A reconnect needs auto-reconnect on, a running recorder and a kept URL. Video recording
        // stops now and restarts when the reconnect message fires 3000 ms later.
        if (isReconnectNeed && recorderRunning && (rtmpUrl != null)) {
            if (isVideoEnabled() && (videoRecorder != null)) {
                videoRecorder.stopRecording();
            }
            messageHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, 3000);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.obj instanceof FlyMediaStatusMessage) {
            Log.i(TAG, message.obj.toString());
            FlyMediaStatusMessage statusMessage = (FlyMediaStatusMessage) message.obj;

            // sender 3: rtmp publisher, 2: audio recorder, 1: video recorder
            // message type 1: start, 2: stop, 3: error
            if (statusMessage.getSenderId() == 3) {
                switch (statusMessage.getMessageType()) {
                    case 3:
                        // A publisher error triggers reconnect only if the publisher never
                        // reported start; after start, the stop message that follows handles
                        // reconnect instead, so one failure is not retried twice.
                        if (!isPublisherStarted) {
                            doReconnectIfNeed();
                        }

                        if (statusCallback != null) {
                            statusCallback.engineError(statusMessage.getIntValue(), statusMessage.getStrValue());
                        }
                        break;

                    case 1:
                        isPublisherStarted = true;

                        if (statusCallback != null) {
                            statusCallback.engineStart();
                        }
                        break;

                    case 2:
                        isPublisherStarted = false;

                        // A publisher stop with no reconnect scheduled tears down the whole
                        // recorder and reports engineStop.
                        if (!doReconnectIfNeed()) {
                            Log.i(TAG, "publisher stopped, stopping recorder!");
                            stop();
                            if (statusCallback != null) {
                                statusCallback.engineStop();
                            }
                        }
                        break;

                    default:
                        Log.e(TAG, "Message not implemented: " + statusMessage.getMessageType());
                        break;
                }
            } else if (statusMessage.getSenderId() == 2) {
                if (statusMessage.getMessageType() == 3) {
                    if (statusCallback != null) {
                        statusCallback.engineError(statusMessage.getIntValue(), statusMessage.getStrValue());
                    }
                } else {
                    Log.i(TAG, "Audio recorder message not handled: " + statusMessage.getMessageType());
                }
            } else if (statusMessage.getSenderId() == 1) {
                if (statusMessage.getMessageType() == 3) {
                    if (statusCallback != null) {
                        statusCallback.engineError(statusMessage.getIntValue(), statusMessage.getStrValue());
                    }
                } else {
                    Log.i(TAG, "Video recorder message not handled: " + statusMessage.getMessageType());
                }
            }

            return true;
        }

        if (message.what == MESSAGE_RECONNECT_PUBLISHER) {
            // These conditions are checked again when the delayed message fires, because stop() or
            // setAutoReconnect(false) may have run during the delay.
            if (isReconnectNeed && (rtmpUrl != null)) {
                Log.w(TAG, "publisher reconnect to " + rtmpUrl);
                if (isVideoEnabled() && (videoRecorder != null)) {
                    videoRecorder.startRecording();
                }
                rtmpPublisher.startPublish(rtmpUrl);
            }
            // The result of startPublish is ignored here; a failure comes back later as a
            // publisher status message, which can schedule another reconnect.
            return false;
        }

        if (message.what == MESSAGE_SNAPSHOT_ARRIVED) {
            if ((snapshotListener != null) && (snapshotImage != null)) {
                snapshotListener.onImageArrived(snapshotImage, snapshotImageRotation,
                        snapshotImageCropRight, snapshotImageCropBottom);
            }
            return false;
        }

        Log.e(TAG, "Unknown message received!");
        return false;
    }

    @Override
    public void onImageArrived(YuvImage image, int rotationDegree, int cropRight, int cropBottom) {
        if (image != null) {
            // The snapshot is held in fields and handed over on messageHandler's thread; a newer
            // snapshot that arrives first replaces the pending one, so the listener may get only
            // the latest image.
            snapshotImage = image;
            snapshotImageRotation = rotationDegree;
            snapshotImageCropRight = cropRight;
            snapshotImageCropBottom = cropBottom;
            messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
        }
    }

    @Override
    public void onImageArrived(ByteBuffer image, int width, int height) {
        Log.e(TAG, "onImageArrived not implemented!");
    }

    private boolean isVideoEnabled() {
        // FlyRtmpRecorder always has video enabled
        return true;
    }
}

/*
 * Holds the capture, encoding and publishing settings for a live stream and drives three
 * collaborators: a video recorder, an audio recorder and an RTMP publisher. Setters mostly store
 * values that later start or preview calls read, and a few forward the value at once when the
 * collaborator already exists. startEngine runs a fixed order: camera preview, publisher codec
 * info, audio codec, video recording, audio recording, and then an encoder-ready notice. Status
 * events, delayed reconnects and snapshots are posted to messageHandler as Message objects, and
 * handleMessage turns them into calls on the status and snapshot listeners.
 */
package com.lorvalio.ysmplayer;

import android.graphics.Bitmap;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.GLSurfaceVideoRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Subclasses implement initRecorder; methods such as startEngine, stopEngine, muteAudio,
 * stopPublish and pauseSaveToFile use rtmpPublisher, audioRecorder or videoRecorder without a null
 * check, so those must be set before these methods are called.
 */
public abstract class AbsFlyRtmpRecorder {

    /**
     * Uses the runtime class name, so log lines carry the concrete subclass name.
     */
    final protected String TAG = this.getClass().getName();
    
    /**
     * Compared against msg.what in handleMessage, and only when msg.obj is not a
     * FlyMediaStatusMessage.
     */
    protected static final int MESSAGE_RECONNECT_PUBLISHER = 0xFF01;
    protected static final int MESSAGE_SNAPSHOT_ARRIVED = 0xFF02; // msg for the snapshot image;
    
    /**
     * Fallback camera size that startPreview tries after the wanted resolution fails to start.
     */
    protected static final int OPTIONAL_CAMERA_WIDTH = 640;
    protected static final int OPTIONAL_CAMERA_HEIGHT = 480;
    /**
     * These double as the default wanted preview size assigned below.
     */
    protected static final int OUTPUT_VIDEO_WIDTH = 320;
    protected static final int OUTPUT_VIDEO_HEIGHT = 240;

    /**
     * Makes startEngine and stopEngine no-ops on repeat calls, and gates encoder-ready handling
     * and reconnect scheduling.
     */
    protected boolean engineRunning = false;
    /**
     * True between a publisher "started" message (type 1) and a "stopped" message (type 2); an
     * error received while false may schedule a reconnect.
     */
    protected boolean isPublisherStarted = false;
    
    protected IFlyVideoRecorderController videoRecorder = null;
    protected IFlyAudioRecorder audioRecorder;
    protected FlyRtmpPublisher2 rtmpPublisher = null;

    protected SurfaceView surfaceView = null;
    protected int wantedCameraPreviewWidth = OUTPUT_VIDEO_WIDTH;
    protected int wantedCameraPreviewHeight = OUTPUT_VIDEO_HEIGHT;
    /**
     * -1 means no camera has been opened yet; startEngine maps it to camera 0, and startPreview
     * compares against it to decide whether to reapply the resolution.
     */
    protected int currentCameraId = -1;
    protected int videoFps = 24;
    protected int screenRotation = 0;
    protected boolean useSimulatedScreenRotation = false;
    protected int simulatedScreenRotation = 0;
    protected int bandwidth = 300000;

    // using hardware video encoder as default
    protected boolean useHardwareEncodeOnVideo = true;
    // using software audio encoder as default
    protected boolean useHardwareEncodeOnAudio = false;
    // audio only
    protected boolean useAudioOnlyMode = false;
    // dump audio to separate file
    protected boolean saveAudioToSeparateFile = false;
    // wild screen portrait
    protected boolean wildScreenModePortrait = false;
    // scale output size to half
    protected boolean scaleOutputSizeToHalf = false;
    // crop output image
    protected boolean cropOutputImage = false;
    // whether needs to mirror front camera
    protected boolean doNotMirrorFrontCamera = false;
    // mute state
    protected boolean audioMute = false;
    protected boolean videoMute = false;
    // pause state
    protected boolean savingFilePaused = false;
    protected boolean enableMicEcho = false;
    // using gpu for software filter
    protected boolean enableGPUFilter = false;
    // audio recorder configuration
    protected int audioSampleRate = 44100;
    // using mono audio
    protected int channelNumber = 1;
    protected int audioBitrate = 64000;

    // if set to true, will use fixed output & rotate & clip image size whatever
    // of camera
    protected boolean useFixedOutputVideoSize = false;
    protected int fixedOutputVideoWidth = 0;
    protected int fixedOutputVideoHeight = 0;

    /**
     * Non-null exactly while a publish is considered running: it blocks a second startPublish and
     * is the target a reconnect publishes to.
     */
    protected String rtmpUrl = null;

    /**
     * After onImageArrived, only the buffer or the YuvImage field is non-null, so handleMessage
     * delivers the kind that arrived most recently.
     */
    protected ByteBuffer snapshotImage = null;
    protected YuvImage snapshotYuvImage = null;
    protected int snapshotImageWidth = 0;
    protected int snapshotImageHeight = 0;
    protected int snapshotImageCropRight = 0;
    protected int snapshotImageCropBottom = 0;
    protected int snapshotCameraRotation;
    /**
     * Set by setAutoReconnect; read both when a reconnect is scheduled and again when the delayed
     * message fires.
     */
    protected boolean isReconnectNeed;

    // event message pump to the app interface.
    protected Handler messageHandler = null;
    /**
     * May be null; every use in handleMessage checks it first.
     */
    protected IFlyMediaCallback2 statusCallback;
    protected IFlySnapshotListener snapshotListener;
    protected Bitmap maskBitmap;


    /**
     * Left to subclasses; audioSource is passed through to them.
     */
    public abstract boolean initRecorder(int audioSource);

    /**
     * 设置推流状态回调
     * @param callback
     */
    public void setStatusCallback(final IFlyMediaCallback2 callback) {
        statusCallback = callback;
    }

    /**
     * 设置截屏文件回调
     * @param callback
     */
    public void setSnapshotListener(final IFlySnapshotListener callback) {
        snapshotListener = callback;
    }

    public void setAutoReconnect(boolean isNeed) {
        isReconnectNeed = isNeed;
    }
    
    /**
     * Default of 2 buffers; setUseBigRecBuffer only stores the count when no audio recorder exists
     * yet.
     */
    protected int recBufferCount = 2;
    /**
     * set the number of audio recording buffers.
     * 
     * @param count buffer count
     */
    public void setUseBigRecBuffer(int count) {
        recBufferCount = count;
        // Forwards the new count to a recorder that already exists, so a change after setup takes
        // effect immediately.
        if ( null != audioRecorder ) {
            audioRecorder.setUseDoubleRecBuffer(recBufferCount);
        }
    }

    public void setEnableMicEcho(boolean enableMicEcho) {
        this.enableMicEcho = enableMicEcho;
        // Same pattern: stored always, and pushed to the recorder only if it has been created.
        if (audioRecorder != null) {
            audioRecorder.enableMicEcho(this.enableMicEcho);
        }
    }

    /**
     * 设置自定义的输出分辨率
     * @param isFixedOutput
     * @param width
     * @param height
     */
    public void setUseFixedOutputVideoSize(boolean isFixedOutput, int width, int height) {
        // Only stored here; nothing in this class reads these three values.
        useFixedOutputVideoSize = isFixedOutput;
        fixedOutputVideoWidth = width;
        fixedOutputVideoHeight = height;
    }

    /**
     * 设置自定义预览分辨率、视频码率、帧率
     * @param customPreviewWidth
     * @param customPreviewHeight
     * @param bandwidth
     * @param videoFps
     */
    public void setCustomPreviewResolution(int customPreviewWidth,
            int customPreviewHeight, int bandwidth, int videoFps) {
        // Applied by startPreview only when the camera id changes or the fallback path runs, so
        // changing this after a camera is open takes effect on the next camera switch.
        wantedCameraPreviewWidth = customPreviewWidth;
        wantedCameraPreviewHeight = customPreviewHeight;
        this.bandwidth = bandwidth;
        this.videoFps = videoFps;
    }

    /**
     * 设置宽屏
     *
     * @param wildScreenPortraitMode
     */
    public void setWildScreenPortraitMode(boolean wildScreenPortraitMode) {
        this.wildScreenModePortrait = wildScreenPortraitMode;
    }

    public void setScaleOutputSizeToHalf(boolean val) {
        scaleOutputSizeToHalf = val;
    }

    public void setDoNotMirrorFrontCamera(boolean val) {
        doNotMirrorFrontCamera = val;
    }

    public void setCropOutputImage(boolean val) {
        cropOutputImage = val;
    }

    public void setAudioRecorderSampleRate(int sampleRate) {
        audioSampleRate = sampleRate;
    }

    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    public void setChannelNumber(int val) {
        channelNumber = val;
    }

    public void setRecorderVolume(int gain) {
        // No null check; audioRecorder must already exist.
        audioRecorder.setVolume(gain);
    }

    /**
     * set the screen rotation (clock-wise).
     * 
     * @param rotation
     *            0 => portrait mode, 90 => landscape mode...
     */
    public void setScreenRotation(int rotation) {
        screenRotation = rotation;

        // When the recorder does not exist yet, the value is only kept in screenRotation.
        if (videoRecorder != null)
            videoRecorder.setScreenRotation(screenRotation);
    }

    /**
     * set simulated screen rotation value.
     * 
     * @param on
     *            true => simulated screen rotation value.
     * @param sim_rotation
     *            0 => portrait mode, 90 => landscape mode...
     */
    public void setSimulatedScreenRotation(boolean on, int sim_rotation) {
        useSimulatedScreenRotation = on;
        simulatedScreenRotation = sim_rotation;

        // Same as setScreenRotation: forwarded only if the video recorder already exists.
        if (videoRecorder != null)
            videoRecorder.setSimulatedScreenRotation(
                    useSimulatedScreenRotation, simulatedScreenRotation);
    }

    public void setHardwareEncodeOnVideo(boolean enabled) {
        Log.w(TAG, "Video hardware encode: " + enabled);
        this.useHardwareEncodeOnVideo = enabled;

    }

    /**
     * 设置音频硬件编码
     * @param hardwareEnc
     */
    public void setHardwareEncodeOnAudio(boolean hardwareEnc) {
        Log.w(TAG, "Audio Hardware encode: " + hardwareEnc);
        this.useHardwareEncodeOnAudio = hardwareEnc;
    }

    public void setAudioOnly(boolean audioOnly) {
        Log.w(TAG, "Set audio only: " + audioOnly);
        this.useAudioOnlyMode = audioOnly;
    }

    public boolean isAudioOnlyMode() {
        return useAudioOnlyMode;
    }

    public void setSaveAudioToSeparateFile(boolean saveSeparateFile) {
        Log.w(TAG, "Set save audio to separate file: " + saveSeparateFile);
        this.saveAudioToSeparateFile = saveSeparateFile;
    }

    /**
     * set the audio mute state of the publisher.
     *
     * @param on
     */
    public void muteAudio(boolean on) {
        audioMute = on;

        // Requires rtmpPublisher to be set; the flag is stored first so isAudioMute reflects the
        // request.
        rtmpPublisher.muteAudio(audioMute);
    }

    /**
     * set the video mute state of the publisher.
     *
     * @param on
     */
    public void muteVideo(boolean on) {
        videoMute = on;

        rtmpPublisher.muteVideo(videoMute);
    }

    public boolean isVideoMute() {
        return videoMute;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    /**
     * destroy the publisher and the video & audio recorders.
     */
    public void destroy() {
        // Tears down the publisher first, then video, then audio, skipping any that were never
        // created.
        if (rtmpPublisher != null) {
            rtmpPublisher.destroyPublisher();
        }

        if (videoRecorder != null) {
            videoRecorder.destroyVideoRecorder();
        }

        if (audioRecorder != null) {
            audioRecorder.destroy();
        }
    }

    protected boolean isVideoEnabled() {
        return !useAudioOnlyMode;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    /**
     * start the engine (without publish).
     *
     * @return true if the engine is running
     */
    public boolean startEngine() {
        Log.i(TAG, "Call startEngine.");

        if (engineRunning) {
            return true;
        }

        // Set before any work; every failure path below resets it to false before returning.
        engineRunning = true;

        // default to camera 0.
        int startCameraId = currentCameraId < 0 ? 0 : currentCameraId;

        // will init the camera & set the surface view
        if (isVideoEnabled()) {
            // Reached only when video is enabled; a preview that fails twice aborts the start.
            if (!startPreview(startCameraId)) {
                engineRunning = false;

                return false;
            }
        }

        // make sure the publisher know the encoder parameters.
        if (!isVideoEnabled() || videoRecorder == null) {
            // In audio-only mode, or with no video recorder, the publisher gets a 0x0 video size;
            // otherwise it gets the recorder's output frame size.
            rtmpPublisher.setCodecInfo(-1, channelNumber, 0, 0, -1, -1);
        } else {
            rtmpPublisher.setCodecInfo(-1, channelNumber,
                    videoRecorder.getOutputFrameWidth(),
                    videoRecorder.getOutputFrameHeight(), -1, -1);
        }

        // 初始化音频编码器
        int initAudioCodecResult = rtmpPublisher.initAudioCodec();
        // A nonzero result means failure; the preview opened above is stopped before returning.
        if (initAudioCodecResult != 0) {
            Log.e(TAG, "initAudioCodec failed!");

            stopPreview();

            engineRunning = false;

            return false;
        }

        // start normal recording.
        if (isVideoEnabled()) {
            // A missing video recorder skips this step without failing the start.
            if (videoRecorder != null && !videoRecorder.startRecording()) {
                Log.e(TAG, "videoRecorder.startRecording failed!");

                stopPreview();

                engineRunning = false;

                return false;
            }
        }

        // 开始音频录制
        if (!audioRecorder.startRecording()) {
            Log.e(TAG, "audioRecorder.startRecording failed!");

            stopEngine();

            engineRunning = false;

            return false;
        }

        // without a hardware video encoder, report the encoder ready ourselves.
        if (!isVideoEnabled() || videoRecorder == null
                || !useHardwareEncodeOnVideo) {
            notifySoftwareEncoderReady();
        }

        return true;
    }

    public void stopEngine() {
        Log.i(TAG, "Call stopEngine.");

        if (!engineRunning) {
            return;
        }

        // Cleared first, so handleMessage stops acting on encoder-ready messages and
        // doReconnectIfNeed schedules nothing.
        engineRunning = false;

        // Outputs stop first, then capture, and the codecs are uninitialised last, after every
        // producer has been stopped.
        stopPublish();
        stopSaveToFile();

        if (isVideoEnabled() && videoRecorder != null) {
            videoRecorder.stopPreview();
            videoRecorder.stopRecording();
        }

        audioRecorder.stopRecording();
        rtmpPublisher.uninitCodecs();
    }

    public int getCameraId() {
        if (videoRecorder != null)
            return videoRecorder.getCameraId();
        else
            return -1;
    }

    /**
     * 打开摄像头开始预览，但是并未开始编码、推流、录像等任何操作
     * @param cameraId
     * @return
     */
    public boolean startPreview(int cameraId) {
        // Returns false in audio-only mode or with no video recorder; startEngine calls this only
        // when video is enabled.
        if (isVideoEnabled() && videoRecorder != null) {
            // For example, the first call with camera 0 differs from -1, so the wanted resolution
            // is applied; calling again with the same id keeps the current resolution.
            if (currentCameraId != cameraId) {
                videoRecorder.setCameraResolution(wantedCameraPreviewWidth,
                        wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
            }
            
            currentCameraId = cameraId;

            // On failure the code retries once at 640x480 before giving up.
            if (!videoRecorder.startPreview(currentCameraId)) {
                Log.w(TAG, "startPreview failed: " + cameraId);

                // first failed, try optional resolution
                videoRecorder.setCameraResolution(OPTIONAL_CAMERA_WIDTH,
                        OPTIONAL_CAMERA_HEIGHT, cropOutputImage, wildScreenModePortrait);

                if (!videoRecorder.startPreview(currentCameraId)) {
                    Log.w(TAG, "startPreview failed again: " + cameraId);
                    return false;
                } else {
                    Log.w(TAG, "startPreview optional: " + cameraId);
                    return true;
                }
            } else {
                Log.i(TAG, "startPreview: " + cameraId);
                return true;
            }
        }

        return false;
    }

    public void stopPreview() {
        if (isVideoEnabled() && videoRecorder != null) {
            videoRecorder.stopPreview();
        }
    }

    /**
     * start publishing to the url; fails if a publish is already running.
     * 
     * @param url
     * @return bool
     */
    public boolean startPublish(final String url) {
        // A null url fails at once, and the running-publish check below rejects a second start
        // until stopPublish clears rtmpUrl.
        if (url == null) {
            Log.e(TAG, "start failed: null rtmp url!");

            return false;
        }

        if (rtmpUrl != null) {
            Log.e(TAG, "publish running: " + rtmpUrl);

            return false;
        }

        // Reset so that any error arriving before the publisher's "started" message goes through
        // the reconnect path.
        isPublisherStarted = false;
        rtmpUrl = url;
        // On failure stopPublish clears rtmpUrl, so a later startPublish can try again.
        if (!rtmpPublisher.startPublish(url)) {
            stopPublish();

            return false;
        }

        return true;
    }

    public boolean stopPublish() {
        // Clearing the url also makes any pending reconnect message do nothing, because that
        // handler checks rtmpUrl before publishing.
        rtmpUrl = null;

        rtmpPublisher.stopPublish();

        return true;
    }

    public boolean isPublishRunning() {
        return rtmpUrl != null;
    }

    /**
     * start saving media to a file.
     *
     * @param savingUrl
     * @return
     */
    public boolean startSaveToFile(String savingUrl) {
        // Starting a new file clears any earlier paused state; the result is the publisher's.
        savingFilePaused = false;

        return rtmpPublisher.startSaveToFile(savingUrl);
    }

    public void stopSaveToFile() {
        rtmpPublisher.stopSaveToFile();
    }

    public boolean isSavingToFile() {
        return rtmpPublisher.isSavingToFile();
    }

    /**
     * pause both the video recorder and the publisher.
     *
     * @return bool
     */
    public boolean pauseSaveToFile() {
        // Pauses capture as well as output; videoRecorder must exist here.
        savingFilePaused = true;
        videoRecorder.pause();

        return rtmpPublisher.pause();
    }

    public boolean resumeSaveToFile() {
        savingFilePaused = false;
        // Passes the current wall-clock time in milliseconds to the recorder on resume.
        videoRecorder.resume(System.currentTimeMillis());

        return rtmpPublisher.resume();
    }

    public boolean isSaveToFilePaused() {
        return savingFilePaused;
    }

    public void takeSnapshot() {
        if (isVideoEnabled() && videoRecorder != null) {
            videoRecorder.takeSnapshot();
        }
    }

    /**
     * @return video frames per second reported by the publisher
     */
    public int getVideoFps() {
        return rtmpPublisher.getVideoFps();
    }

    /**
     * @return bandwidth reported by the publisher
     */
    public double getBW() {
        return rtmpPublisher.getBW();
    }

    public List<String> getSupportedColorEffects() {
        if (isVideoEnabled() && videoRecorder != null) {
            return videoRecorder.getSupportedColorEffects();
        }

        return null;
    }

    public void setColorEffect(String effect) {
        if (isVideoEnabled() && videoRecorder != null) {
            videoRecorder.setColorEffect(effect);
        }
    }

    private boolean doReconnectIfNeed() {
        // A reconnect needs auto-reconnect on, a running engine and a known url; the attempt is
        // posted 3000 ms later, and the return value tells the caller whether one was scheduled.
        if (isReconnectNeed && engineRunning) {
            if (rtmpUrl != null) {
                messageHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, 3000);
                return true;
            }
        }
        return false;
    }

    private void notifySoftwareEncoderReady() {
        // return fake encoder ready callback, host will try to start
        // publishing.
        if (messageHandler != null) {
            // Mirrors what handleMessage expects from the publisher: sender id 3, message type 7
            // (encoder ready), int value 0.
            FlyMediaStatusMessage mediaMsg = new FlyMediaStatusMessage(3);
            mediaMsg.setMessageType(7);
            mediaMsg.setIntValue(0);

            Message msg = messageHandler.obtainMessage();
            msg.obj = mediaMsg;

            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Returns true only for FlyMediaStatusMessage objects; reconnect and snapshot messages are
     * acted on but still return false.
     */
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof FlyMediaStatusMessage) {
            Log.i(TAG, msg.obj.toString());

            FlyMediaStatusMessage message = (FlyMediaStatusMessage) msg.obj;
            // sender 3: publisher
            if (message.getSenderId() == 3) {
                switch (message.getMessageType()) {
                case 7: // encoder ready
                    // Ignored when the engine is no longer running, for example when the engine
                    // was stopped before this message was handled.
                    if (engineRunning) {
                        Log.i(TAG, "encoder ready!");

                        // The video codec is initialised only at this point; if that fails,
                        // publishing is stopped and engineReady is not reported.
                        if (isVideoEnabled()) {
                            // try to set video codec params.
                            int initCodecResult = rtmpPublisher
                                    .initVideoCodec();
                            if (initCodecResult != 0) {
                                Log.e(TAG, "initVideoCodec failed!");

                                stopPublish();
                            } else if (statusCallback != null) {
                                statusCallback.engineReady();
                            }
                        } else {
                            if (statusCallback != null) {
                                statusCallback.engineReady();
                            }
                        }
                    }
                    
                    break;
                case 1: // publisher started
                    isPublisherStarted = true;
                    if (statusCallback != null) {
                        statusCallback.publishStart();
                    }
                    
                    break;
                case 3: // error
                    // An error before the "started" message may schedule a reconnect; the error is
                    // reported to the callback either way.
                    if (!isPublisherStarted) {
                        doReconnectIfNeed();
                    }
                    
                    if (statusCallback != null) {
                        statusCallback.publishError(
                                message.getIntValue(),
                                message.getStrValue());
                    }
                    
                    break;
                case 2: // publisher stopped
                    isPublisherStarted = false;
                    // try to reconnect
                    if (!doReconnectIfNeed()) {
                        Log.i(TAG, "publisher stopped!");

                        stopPublish();
                        if (statusCallback != null) {
                            statusCallback.publishStop();
                        }
                    }
                    
                    break;
                default:
                    Log.e(TAG, "Message not implemented: "
                            + message.getMessageType());

                    break;
                }
            } else if (message.getSenderId() == 2) {
                // sender 2: audio recorder
                if (message.getMessageType() != 3) {
                    Log.i(TAG,
                            "Audio recorder message not handled: "
                                    + message.getMessageType());
                } else {
                    if (statusCallback != null) {
                        statusCallback.publishError(
                                message.getIntValue(),
                                message.getStrValue());
                    }
                }
            } else if (message.getSenderId() == 1) {
                // sender 1: video recorder
                if (message.getMessageType() != 3) {
                    Log.i(TAG,
                            "Video recorder message not handled: "
                                    + message.getMessageType());
                } else {
                    if (statusCallback != null) {
                        statusCallback.publishError(
                                message.getIntValue(),
                                message.getStrValue());
                    }
                }
            }

            return true;
        } else if (msg.what == MESSAGE_RECONNECT_PUBLISHER) {
            // Checks again because auto-reconnect or the url may have been cleared during the 3 s
            // delay; rtmpUrl is left set, so isPublishRunning stays true.
            if (isReconnectNeed && rtmpUrl != null) {
                Log.w(TAG, "publisher reconnect to "+rtmpUrl);
                rtmpPublisher.startPublish(rtmpUrl);
            }
        } else if (msg.what == MESSAGE_SNAPSHOT_ARRIVED) {
            if (snapshotListener != null) {
                // prefer address copy instead of data copy.
                if (snapshotImage != null) {
                    snapshotListener.onImageArrived(snapshotImage,
                                    snapshotImageWidth,
                                    snapshotImageHeight);
                } else if (snapshotYuvImage != null) {
                    snapshotListener.onImageArrived(snapshotYuvImage,
                                    snapshotCameraRotation,
                                    snapshotImageCropRight,
                                    snapshotImageCropBottom);
                }
            }
        } else {
            Log.e(TAG, "Unknown message received!");
        }

        return false;
    }

    /**
     *
     * 快照回调
     * @param imageUnderlying
     * @param rotation
     * @param cropRight
     * @param cropBottom
     */
    public void onImageArrived(YuvImage imageUnderlying, int rotation,
            int cropRight, int cropBottom) {
        // A null image is dropped and posts nothing, so the snapshot fields keep their previous
        // values.
        if (imageUnderlying != null) {
            snapshotImage = null;
            snapshotYuvImage = imageUnderlying;
            snapshotCameraRotation = rotation;
            snapshotImageCropRight = cropRight;
            snapshotImageCropBottom = cropBottom;
            // Delivery to the listener happens later, when messageHandler processes
            // MESSAGE_SNAPSHOT_ARRIVED.
            messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
        }
    }

    public void onImageArrived(ByteBuffer buf, int width, int height) {
        // Same as the YuvImage overload, but this one clears the YuvImage field so the buffer is
        // delivered.
        if (buf != null) {
            snapshotYuvImage = null;
            snapshotImage = buf;
            snapshotImageWidth = width;
            snapshotImageHeight = height;
            messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
        }
    }

    /**
     * enable software filter, will using gpu.
     *
     * @param val
     */
    public void enableSoftwareFilter(boolean val) {
        // Only stored; nothing in this class reads it.
        enableGPUFilter = val;

    }

    /**
     * 设置GPU滤镜的水印（水印层）
     * @param maskBitmap
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        // The mask is applied only when the video recorder is a GLSurfaceVideoRecorder; for other
        // recorders it is only stored.
        if (videoRecorder != null
                && videoRecorder instanceof GLSurfaceVideoRecorder) {
            GLSurfaceVideoRecorder gl_videoRecorder = (GLSurfaceVideoRecorder) videoRecorder;
            gl_videoRecorder.setMaskBitmap(maskBitmap);
        }
        // Kept in a field even when no GL recorder exists yet.
        this.maskBitmap = maskBitmap;
    }
}

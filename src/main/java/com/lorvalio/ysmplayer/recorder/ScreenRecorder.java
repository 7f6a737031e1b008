/*
 * Runs an Android camera preview on either a SurfaceView or a TextureView and passes the output of
 * a ScreenEncoder to a compressed-data receiver. The caller constructs it with one view and then
 * calls initVideoRecorder, which creates the encoder. Camera settings are then configured,
 * startPreview opens the camera, and startRecording starts the encoder. A preview or recording
 * requested before the view's surface exists is held in the previewRunning and encoderRunning
 * flags, and onSurfaceCreated starts it later. Encoded frames and SPS/PPS arrive through the
 * EncodedFrameListener callbacks and go straight to the receiver. Camera preview frames are only
 * counted for a no-frame watchdog and used for snapshots, while status codes are posted to the
 * Handler.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the recorder controller, the encoder's frame listener, the camera preview
 * callback and the surface listener for whichever single view it was built with.
 */
public class ScreenRecorder implements IFlyVideoRecorderController, EncodedFrameListener, SurfaceHolder.Callback,
        Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    private static String TAG = ScreenRecorder.class.getName();
    /**
     * Delay in ms before the first check for missing camera frames.
     */
    private static final int maxNoFrameTime = 3000;
    /**
     * Incremented on the camera callback thread for each preview frame and reset to 0 by the
     * watchdog timer thread, so it counts frames since the last check.
     */
    private long totalFrameCount;

    /**
     * The constructor argument is cast to this type in init, so a receiver that does not implement
     * IFlyMediaCompressedDataReceiver fails with ClassCastException at construction.
     */
    private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
    private Handler messageHandler = null;
    /**
     * Set as soon as a preview is requested, even if the surface is not ready yet; with mCamera ==
     * null it marks a preview that onSurfaceCreated still has to start.
     */
    private boolean previewRunning;
    private SurfaceView surfaceView;
    private TextureView textureView;
    /**
     * Set by surfaceCreated and onSurfaceTextureAvailable; only surfaceDestroyed clears it, and
     * onSurfaceTextureDestroyed leaves it set.
     */
    private boolean isSurfaceCreated;

    private int cameraPreviewWidth;
    private int cameraPreviewHeight;
    private int cameraId = -1;// CAMERA_FACING_BACK=0,CAMERA_FACING_FRONT=1
    private int cameraRotation;
    /**
     * Kept in thousandths of a frame per second, the unit of getSupportedPreviewFpsRange, so 15 *
     * 1000 means 15 fps; it is divided by 1000 before going to the encoder.
     */
    private int cameraMaxFps = 15 * 1000;
    /**
     * setupCamera applies this value when it lies in 1..cameraZoomMax, and startPreview sets it
     * back to 0 after setupCamera returns.
     */
    private int cameraCurrentZoom;
    private int cameraZoomMax;
    private Timer checkNoFrameTimer;

    private ScreenEncoder mEncoder;
    /**
     * The recording that was requested; it is set before the encoder starts so that
     * onSurfaceCreated can tell a recording should be running.
     */
    private boolean encoderRunning;
    private Camera mCamera;
    /**
     * Holds a Surface.ROTATION_* constant, not degrees; getCameraDisplayOrientation converts it.
     */
    private int screenRotation = 0;

    // Screen size, used as output size unless a fixed size is set
    private int mTargetWidth;
    private int mTargetHeight;

    private boolean useFixedOutputVideoSize;
    private int fixedOutputVideoWidth;
    private int fixedOutputVideoHeight;
    private IFlySnapshotListener snapshotListener;
    /**
     * One-shot request flag that the next preview frame consumes.
     */
    private boolean takeSnapshot;

    public ScreenRecorder(Handler messageHandler, IFlyMediaDataReceiver compressedDataReceiver,
                          SurfaceView svVideoPreview) {
        surfaceView = svVideoPreview;
        // Registering here lets surfaceCreated start a preview that was requested earlier.
        surfaceView.getHolder().addCallback(this);

        init(messageHandler, compressedDataReceiver);
    }

    public ScreenRecorder(Handler messageHandler, IFlyMediaDataReceiver compressedDataReceiver,
                          TextureView textureView) {
        // Each constructor sets its view field before init, because init reads display metrics
        // through getCurrentView().
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);

        init(messageHandler, compressedDataReceiver);
    }

    private void init(Handler messageHandler, IFlyMediaDataReceiver compressedDataReceiver) {
        this.messageHandler = messageHandler;
        this.compressedDataReceiver = (IFlyMediaCompressedDataReceiver) compressedDataReceiver;
        // Defaults to the last camera index; with no cameras this gives -1.
        cameraId = Camera.getNumberOfCameras() - 1;
        updateTargetVideoSize();
    }

    @Override
    public boolean initVideoRecorder(int screenRotation) {
        this.screenRotation = screenRotation;
        // The encoder is only created here, so every method that calls mEncoder needs
        // initVideoRecorder to have been called first.
        mEncoder = new ScreenEncoder(getCurrentView().getContext(), compressedDataReceiver);
        // On failure the method returns before setFrameListener, so no encoded frames or SPS/PPS
        // reach this object.
        if (!mEncoder.setupEncoder()) {
            Log.e(TAG, "setupEncoder failed!");
            return false;
        }

        mEncoder.setFrameListener(this);
        return true;
    }

    private View getCurrentView() {
        return surfaceView != null ? surfaceView : textureView;
    }

    /**
     * Takes the display size as the default output video size.
     */
    private void updateTargetVideoSize() {
        DisplayMetrics dm = getCurrentView().getContext().getResources().getDisplayMetrics();
        mTargetWidth = dm.widthPixels;
        mTargetHeight = dm.heightPixels;
    }

    @Override
    public void destroyVideoRecorder() {
        Log.i(TAG, "Enter destroyVideoRecorder.");
        // The encoder is stopped before the camera is released.
        stopRecording();
        stopPreview();
    }

    @Override
    public void setCameraResolution(int width, int height, boolean maybeSetSmallerResolution,
                                    boolean scaleToHalfOfResolution) {
        cameraPreviewWidth = width;
        cameraPreviewHeight = height;

        // The frame rate given to the encoder is converted from camera units, e.g. 15000 / 1000 =
        // 15; the camera itself gets the new size at the next setupCamera.
        mEncoder.setEncoderParam(cameraPreviewWidth, cameraPreviewHeight, cameraMaxFps / 1000);
    }

    @Override
    public void setBandwidth(int bandwidthKbps) {
        mEncoder.setBitrate(bandwidthKbps);
    }

    @Override
    public void setCameraFps(int fps) {
        // Stored in camera units (30 becomes 30000) and used by the FPS range search at the next
        // setupCamera; the encoder receives the plain fps value.
        cameraMaxFps = fps * 1000;
        mEncoder.setEncoderParam(cameraPreviewWidth, cameraPreviewHeight, fps);
    }

    @Override
    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }

    @Override
    public void setSimulatedScreenRotation(boolean simulateScreenRotation, int simulatedScreenRotation) {
        if (simulateScreenRotation) {
            Log.e(TAG, "setSimulatedScreenRotation not implemented! rotation=" + simulatedScreenRotation);
        }
    }

    @Override
    public boolean startPreview(int cameraId) {
        Log.i(TAG, "startPreview");
        previewRunning = true;
        // Surface not ready yet: remember the camera, the preview starts once the surface is created
        View view = getCurrentView();
        // With no view, or a view whose surface is not ready, only the camera id is stored.
        // previewRunning stays true, so onSurfaceCreated starts the preview later.
        boolean surfaceReady = isSurfaceCreated || (surfaceView != null
                ? surfaceView.getHolder().getSurface().isValid() : textureView.isAvailable());
        if (view == null || !surfaceReady) {
            this.cameraId = cameraId;
            return true;
        }

        // setupCamera reuses the open camera when the id is unchanged and reapplies its
        // parameters.
        if (!setupCamera(cameraId)) {
            previewRunning = false;
            return false;
        }

        // Resetting the frame count gives the watchdog a fresh start for this preview.
        totalFrameCount = 0;
        cameraCurrentZoom = 0;
        try {
            if (surfaceView != null) {
                mCamera.setPreviewDisplay(surfaceView.getHolder());
            } else {
                mCamera.setPreviewTexture(textureView.getSurfaceTexture());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // stopPreview clears previewRunning and releases the camera opened by setupCamera.
            stopPreview();
            return false;
        }

        mCamera.startPreview();

        startCheckNoFrameTimer();

        return true;
    }

    @Override
    public void stopPreview() {
        previewRunning = false;

        stopCheckNoFrameTimer();

        if (mCamera != null) {
            // The preview callback is removed before release, so no more frames reach
            // onPreviewFrame from this camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private boolean setupCamera(int cameraId) {
        Log.i(TAG, "Enter setupCamera: " + cameraId);

        // A new camera is opened only when the id changes or no camera is open; otherwise the
        // current one is reconfigured.
        if (cameraId != this.cameraId || mCamera == null) {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }

            try {
                mCamera = Camera.open(cameraId);
            } catch (Exception e) {
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                Log.e(TAG, "Open camera exception: " + e.getMessage());
                return false;
            }

            // The id is stored only after a successful open, so getCameraId keeps the old id if
            // the open fails.
            this.cameraId = cameraId;
        }

        if (mCamera == null) {
            return true;
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();

            int bestMinFps = 0;
            int bestMaxFps = 0x7FFFFFFF;
            int plbMinFps = 0;
            int plbMaxFps = 0;
            List<int[]> fpsRangeList = parameters.getSupportedPreviewFpsRange();
            // Finds the range that contains the target cameraMaxFps and keeps the one with the
            // lowest maximum, with a minimum no lower than the one already chosen. The range with
            // the highest maximum is tracked as a fallback. Example with a target of 15000 and
            // ranges [7000,30000], [15000,15000], [30000,30000]: the first range is chosen, then
            // [15000,15000] replaces it, and [30000,30000] only becomes the fallback.
            for (int[] r : fpsRangeList) {
                if (r.length > 1) {
                    if (r[1] <= bestMaxFps && r[1] >= cameraMaxFps && r[0] >= bestMinFps && r[0] <= cameraMaxFps) {
                        bestMinFps = r[0];
                        bestMaxFps = r[1];
                    }

                    if (r[1] > plbMaxFps) {
                        plbMinFps = r[0];
                        plbMaxFps = r[1];
                    }
                }
                Log.i(TAG, "Supported FPS range: " + Arrays.toString(r));
            }

            // Still at its start value means no range matched, so the fallback max is used. The
            // selected range is set on the parameters below.
            if (bestMaxFps == 0x7FFFFFFF) {
                bestMaxFps = plbMaxFps;
            }
            // The minimum is replaced on its own whenever it is 0, so a matched range such as
            // [0,15000] with fallback [7000,30000] becomes [7000,15000].
            if (bestMinFps == 0) {
                bestMinFps = plbMinFps;
            }

            Log.i(TAG, "Selected FPS range: " + bestMinFps + ">= " + cameraMaxFps + " <=" + bestMaxFps);
            parameters.setPreviewFpsRange(bestMinFps, bestMaxFps);

            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (parameters.isZoomSupported()) {
                cameraZoomMax = parameters.getMaxZoom();
                Log.i(TAG, "Zoom supported: max = " + cameraZoomMax);
                // The stored zoom is reapplied only if the newly opened camera's maximum allows
                // it.
                if (cameraCurrentZoom > 0 && cameraCurrentZoom <= cameraZoomMax) {
                    parameters.setZoom(cameraCurrentZoom);
                }
            }

            Log.i(TAG, "Preview size: " + cameraPreviewWidth + "x" + cameraPreviewHeight);
            // The size comes from setCameraResolution; a size the camera rejects makes
            // setParameters throw, and the catch below releases the camera.
            parameters.setPreviewSize(cameraPreviewWidth, cameraPreviewHeight);

            mCamera.setParameters(parameters);

            cameraRotation = getCameraDisplayOrientation(screenRotation, cameraId);
            Log.i(TAG, "Camera rotation = " + cameraRotation + ", Screen rotation = " + screenRotation);
            mCamera.setDisplayOrientation(cameraRotation);

            // Registering this object gives onPreviewFrame the frames that the watchdog and
            // snapshots rely on.
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "setupCamera failed: " + e.getMessage());
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;

            return false;
        }

        return true;
    }

    /**
     * Turns a Surface.ROTATION_* constant into degrees and combines it with the sensor
     * orientation. A front camera's result is negated modulo 360 to make up for its mirrored
     * preview. Example: a back sensor at 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A
     * front sensor at 270 with ROTATION_0 gives (270 + 0) % 360 = 270 and then (360 - 270) % 360 =
     * 90.
     */
    private int getCameraDisplayOrientation(int degrees, int mCameraID) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        switch (degrees) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Periodically reports an error if no preview frame arrived since the last check.
     */
    private void startCheckNoFrameTimer() {
        // Cancelling first makes sure a repeated startPreview leaves only one timer running.
        stopCheckNoFrameTimer();
        try {
            checkNoFrameTimer = new Timer();
            // The first check runs 3000 ms after the start and then every 9000 ms on the Timer
            // thread. It reports status (3, -21) when the preview is running but no frame arrived
            // in the period, and it always resets the counter.
            checkNoFrameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (previewRunning && totalFrameCount <= 0) {
                        notifyStatusChange(3, -21);
                    }
                    totalFrameCount = 0;
                }
            }, maxNoFrameTime, maxNoFrameTime * 3);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "startCheckNoFrameTimer failed: " + e.getMessage());
        }
    }

    private void stopCheckNoFrameTimer() {
        if (checkNoFrameTimer != null) {
            checkNoFrameTimer.cancel();
            checkNoFrameTimer = null;
        }
    }

    @Override
    public boolean startRecording() {
        // previewRunning can be true while the preview still waits for its surface, so recording
        // can be requested before any frame exists.
        if (!previewRunning) {
            Log.w(TAG, "Start preview first!");
            return false;
        }

        // If the encoder fails to start the flag is cleared again, so onSurfaceCreated does not
        // try to start the encoder.
        encoderRunning = true;
        // An encoder failure is logged and the method returns false.
        if (!mEncoder.start()) {
            encoderRunning = false;
            Log.w(TAG, "Start encoder failed!");
            return false;
        } else {
            Log.i(TAG, "Start encoder success!");
        }

        Log.i(TAG, "Start recording success!");

        return true;
    }

    @Override
    public void stopRecording() {
        encoderRunning = false;
        // Called without a null check, so it relies on initVideoRecorder having created mEncoder,
        // including when reached through destroyVideoRecorder.
        mEncoder.stop();
    }

    @Override
    public void pause() {
        mEncoder.pause();
    }

    @Override
    public void resume(long lastPauseTime) {
        // lastPauseTime is not passed on; the encoder resumes on its own terms.
        mEncoder.resume();
    }

    @Override
    public int getCameraMaxZoom() {
        return cameraZoomMax;
    }

    @Override
    public void setCameraZoom(int zoom) {
        // cameraZoomMax stays 0 until setupCamera has read it from a camera that supports zoom, so
        // before that every value is rejected; for example zoom 5 with a maximum of 0 is refused.
        if (zoom <= 0 || zoom > cameraZoomMax) {
            Log.w(TAG, "Unsupported zoom value: " + zoom);
            return;
        }

        cameraCurrentZoom = zoom;
        // Without an open camera the value is only stored, and setupCamera applies it when the
        // next camera is opened.
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setZoom(cameraCurrentZoom);
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<String> getSupportedColorEffects() {
        Log.e(TAG, "getSupportedColorEffects not implemented!");
        return null;
    }

    @Override
    public void setColorEffect(String effect) {
        Log.e(TAG, "setColorEffect not implemented!");
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    public void setUseFixedOutputVideoSize(boolean useFixedOutputVideoSize, int width, int height) {
        this.useFixedOutputVideoSize = useFixedOutputVideoSize;
        fixedOutputVideoWidth = width;
        fixedOutputVideoHeight = height;
    }

    @Override
    public int getOutputFrameWidth() {
        // A fixed size, once enabled, overrides the display size read in updateTargetVideoSize.
        if (useFixedOutputVideoSize) {
            return fixedOutputVideoWidth;
        }
        return mTargetWidth;
    }

    @Override
    public int getOutputFrameHeight() {
        if (useFixedOutputVideoSize) {
            return fixedOutputVideoHeight;
        }
        return mTargetHeight;
    }

    @Override
    public void setSnapshotListener(IFlySnapshotListener snapshotListener) {
        this.snapshotListener = snapshotListener;
    }

    @Override
    public void takeSnapshot() {
        takeSnapshot = true;
    }

    @Override
    public void setTestMode(int testMode) {
        Log.w(TAG, "setTestMode not implemented!");
    }

    @Override
    public void setScaleOutputSizeToHalf(boolean scaleOutputSizeToHalf) {
        Log.w(TAG, "setScaleOutputSizeToHalf not implemented!");
    }

    @Override
    public void setNotMirrorFrontCamera(boolean notMirrorFrontCamera) {
        Log.w(TAG, "setNotMirrorFrontCamera not implemented!");
    }

    @Override
    public void setWrongUVColor(boolean wrongUVColor) {
        Log.w(TAG, "setWrongUVColor not implemented!");
    }

    /**
     * Wraps the type and status in a FlyMediaStatusMessage and posts it through the Handler, and
     * does nothing without one. This class uses type 3 with -21 when no preview frame arrives, -22
     * when a delayed preview fails to start, and -10 for encoder failures.
     */
    protected void notifyStatusChange(int messageType, int status) {
        if (messageHandler != null) {
            FlyMediaStatusMessage message = new FlyMediaStatusMessage(1);
            message.setMessageType(messageType);
            message.setIntValue(status);

            Message msg = messageHandler.obtainMessage();
            msg.obj = message;
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void frameReceived(byte[] outputByteBuffer, int size, long timestamp, boolean isKeyFrame) {
        // Encoder output is forwarded unchanged, with the size and key-frame flag the encoder
        // reports.
        compressedDataReceiver.onRecvCompressedVideoData(outputByteBuffer, size, timestamp, isKeyFrame);
    }

    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        // Null parameter sets become empty arrays, so the receiver gets a length of 0 rather than
        // a null array.
        if (sps == null) {
            sps = new byte[0];
        }
        if (pps == null) {
            pps = new byte[0];
        }
        Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
        compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
    }

    @Override
    public void encodeError(int errorCode) {
        // The encoder is stopped before the error is reported, so encoderRunning is already false
        // when the Handler gets the message.
        stopRecording();
        Log.w(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
        notifyStatusChange(3, -10);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated = true;
        Log.i(TAG, "SurfaceHolder:surfaceCreated");
        onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "SurfaceHolder:surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "SurfaceHolder:surfaceDestroyed");
        // Only the flag is cleared; the camera preview is not stopped here.
        isSurfaceCreated = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable");
        isSurfaceCreated = true;
        onSurfaceCreated();
    }

    private void onSurfaceCreated() {
        // Start a preview (and recording) that was requested before the surface existed
        if (previewRunning && mCamera == null) {
            // By now isSurfaceCreated is true, so startPreview opens the camera instead of
            // deferring again. Recording is restarted only if it was requested and the encoder is
            // not already running.
            if (!startPreview(cameraId)) {
                notifyStatusChange(3, -22);
            } else if (encoderRunning && !mEncoder.isEncoderRunning()) {
                if (!startRecording()) {
                    notifyStatusChange(3, -10);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        // Returning false leaves the SurfaceTexture for the caller to release under the
        // TextureView contract.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // This count is what the no-frame watchdog checks and resets.
        totalFrameCount++;

        if (takeSnapshot) {
            // The flag is cleared before the image is built, so each takeSnapshot call yields at
            // most one image.
            takeSnapshot = false;
            if (snapshotListener != null) {
                // The camera parameters are read here; the rest runs off the camera callback
                // thread. It uses the frame array passed to this callback directly.
                Camera.Parameters parameters = camera.getParameters();
                final Camera.Size size = parameters.getPreviewSize();
                final int previewFormat = parameters.getPreviewFormat();
                new Thread() {
                    @Override
                    public void run() {
                        YuvImage image = new YuvImage(data, previewFormat, size.width, size.height, null);
                        snapshotListener.onImageArrived(image, 0, 0, 0);
                    }
                }.start();
            }
        }
    }

    /**
     * Gives the encoder the receiver's video start time as its start timestamp; curTime is only
     * logged.
     */
    protected void onBeginProcessCameraData(long curTime) {
        long timestamp = compressedDataReceiver.getVideoStartTime();
        mEncoder.setStartTimestamp(timestamp);
        Log.w(TAG, "Can receive video: curTime=" + curTime + ", nativeVideoStartTime: " + timestamp);
    }

    /**
     * True only when the receiver accepts video and already has a start time above 0.
     */
    protected boolean canReceiverProcessData() {
        return compressedDataReceiver.canReceiveVideoData()
                && compressedDataReceiver.getVideoStartTime() > 0;
    }
}

/*
 * Drives a legacy Camera preview and converts sampled NV21 preview frames into I420 planes for the
 * data receiver. startPreview opens the camera, picks the preview size and derives frameRotation
 * and frameMirror from sensor orientation and screen rotation. startRecording only sets a flag, so
 * the preview must already run. onPreviewFrame waits for the receiver's start time, then keeps one
 * frame per 1/cameraFps slot and passes it to processFrame, which subclasses can override.
 * updateOutputSize sets the output dimensions and drops the cached pixel maps, which convertFrame
 * rebuilds on the next frame.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.util.List;

/**
 * Camera recorder without GPU filter: previews on the SurfaceView and turns each NV21 preview
 * frame into an upright I420 frame of the output size (rotated for the screen, mirrored for the
 * front camera, cropped and scaled), handed to the receiver at most at the set frame rate.
 * Posts sender-1 status messages (3 error).
 */
public class FlyVideoRecorder implements IFlyVideoRecorderController, Camera.PreviewCallback {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.FlyVideoRecorder";

    protected final Handler messageHandler;
    protected final IFlyMediaDataReceiver dataReceiver;
    protected final SurfaceView surfaceView;

    protected Camera camera = null;
    protected int cameraId = -1;
    /**
     * Chosen preview size; 0 until startPreview succeeds, and onPreviewFrame ignores frames while
     * the width is 0.
     */
    protected int cameraWidth = 0;
    protected int cameraHeight = 0;
    /**
     * Clockwise turn in degrees (0, 90, 180 or 270) that convertFrame applies to make the frame
     * upright.
     */
    protected int frameRotation = 0;
    protected boolean frameMirror = false;
    /**
     * 0 when zoom is unsupported, so setCameraZoom then accepts only 0.
     */
    protected int cameraZoomMax = 0;

    protected int wantedWidth = 640;
    protected int wantedHeight = 480;
    protected boolean cropVideo = false;
    protected boolean wildScreenMode = false;
    protected int cameraFps = 15;
    protected int bandwidth = 0;
    protected int screenRotation = Surface.ROTATION_0;
    protected boolean useSimulatedScreenRotation = false;
    protected int simulatedScreenRotation = 0;
    protected boolean scaleOutputSizeToHalf = false;
    protected boolean notMirrorFrontCamera = false;
    protected boolean wrongUVColor = false;
    protected int testMode = 0;
    protected boolean useFixedOutputVideoSize = false;
    protected int fixedOutputVideoWidth = 0;
    protected int fixedOutputVideoHeight = 0;
    protected int outputWidth = 0;
    protected int outputHeight = 0;

    protected boolean previewRunning = false;
    protected boolean recorderRunning = false;
    protected boolean recorderPaused = false;
    /**
     * -1 means recording has not yet kept a frame; lastFrameInTU is the frame-rate slot of the
     * last kept frame.
     */
    protected long firstFrameTime = -1;
    protected int lastFrameInTU = -1;

    private IFlySnapshotListener snapshotListener = null;
    private boolean snapshotRequested = false;
    /**
     * Output column or row to coordinate in the rotated, cropped frame; null forces convertFrame
     * to rebuild both.
     */
    private int[] columnMap;
    private int[] rowMap;
    /**
     * Reused conversion buffer that only grows.
     */
    private byte[] frame;

    public FlyVideoRecorder(Handler handler, IFlyMediaDataReceiver receiver, SurfaceView surfaceView) {
        this.messageHandler = handler;
        this.dataReceiver = receiver;
        this.surfaceView = surfaceView;
    }

    @Override
    public boolean initVideoRecorder(int screenRotation) {
        this.screenRotation = screenRotation;
        updateOutputSize();
        return true;
    }

    @Override
    public void destroyVideoRecorder() {
        stopRecording();
        stopPreview();
    }

    @Override
    public void setCameraResolution(int width, int height, boolean crop, boolean wildScreen) {
        wantedWidth = width;
        wantedHeight = height;
        cropVideo = crop;
        wildScreenMode = wildScreen;
        updateOutputSize();
    }

    @Override
    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    @Override
    public void setCameraFps(int fps) {
        // Zero or negative falls back to 15, so the slot arithmetic in onPreviewFrame always has a
        // positive rate.
        cameraFps = fps > 0 ? fps : 15;
    }

    @Override
    public void setScreenRotation(int rotation) {
        screenRotation = rotation;
        updateOutputSize();
    }

    @Override
    public void setSimulatedScreenRotation(boolean enabled, int rotation) {
        useSimulatedScreenRotation = enabled;
        simulatedScreenRotation = rotation;
        updateOutputSize();
    }

    public void setUseFixedOutputVideoSize(boolean useFixedSize, int width, int height) {
        useFixedOutputVideoSize = useFixedSize;
        fixedOutputVideoWidth = width;
        fixedOutputVideoHeight = height;
        updateOutputSize();
    }

    /**
     * Output is the wanted size, square when cropping, portrait (width and height swapped) at
     * rotation 0 or 180 unless wide-screen mode, halved on request, or the fixed size.
     */
    protected void updateOutputSize() {
        int w = wantedWidth;
        int h = wantedHeight;
        if (cropVideo) {
            // Cropping makes the output a square of the shorter side, e.g. 640x480 becomes
            // 480x480.
            w = h = Math.min(w, h);
        }
        int rotation = useSimulatedScreenRotation ? simulatedScreenRotation : screenRotation;
        // Upright screens get portrait output, e.g. 640x480 at ROTATION_0 becomes 480x640.
        if (!wildScreenMode && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
            int t = w;
            w = h;
            h = t;
        }
        if (scaleOutputSizeToHalf) {
            w /= 2;
            h /= 2;
        }
        // A fixed size overrides every earlier step, including halving.
        if (useFixedOutputVideoSize && fixedOutputVideoWidth > 0 && fixedOutputVideoHeight > 0) {
            w = fixedOutputVideoWidth;
            h = fixedOutputVideoHeight;
        }
        // Clearing the low bit keeps both sides even for the 2x2 chroma blocks, e.g. 361 becomes
        // 360.
        outputWidth = w & ~1;
        outputHeight = h & ~1;
        columnMap = null;
    }

    @Override
    public boolean startPreview(int newCameraId) {
        if (previewRunning) {
            return true;
        }
        try {
            camera = Camera.open(newCameraId);
            cameraId = newCameraId;
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is searched with the wanted size, not the output size, so output
            // aspect differences are handled by cropping in convertFrame.
            Point size = FlyCameraUtil.getBestFitResolution(parameters, wantedWidth, wantedHeight);
            if (size == null) {
                throw new IllegalStateException("no preview size");
            }
            cameraWidth = size.x;
            cameraHeight = size.y;
            parameters.setPreviewSize(cameraWidth, cameraHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            cameraZoomMax = parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
            camera.setParameters(parameters);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Surface.ROTATION_* constants are 0 to 3, so times 90 gives degrees, e.g. ROTATION_90
            // gives 90.
            int degrees = (useSimulatedScreenRotation ? simulatedScreenRotation : screenRotation) * 90;
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The frame turned upright; the display turn of a front camera undoes its mirror.
            frameRotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
            frameMirror = front && !notMirrorFrontCamera;
            // A front camera's preview is mirrored by the system, so its display turn is the
            // complement of frameRotation.
            camera.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);
            if (surfaceView != null) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "startPreview failed for camera " + newCameraId + ": " + e.getMessage());
            // Releasing leaves camera null and previewRunning false, so a later startPreview can
            // try again.
            releaseCamera();
            return false;
        }
        columnMap = null;
        previewRunning = true;
        return true;
    }

    @Override
    public void stopPreview() {
        if (!previewRunning) {
            return;
        }
        previewRunning = false;
        releaseCamera();
        firstFrameTime = -1;
        lastFrameInTU = -1;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame arrives while the camera is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean startRecording() {
        if (!previewRunning) {
            Log.e(TAG, "Please start preview first!");
            return false;
        }
        recorderRunning = true;
        return true;
    }

    @Override
    public void stopRecording() {
        recorderRunning = false;
        // Resetting the timing makes the next recording wait again for the receiver's start time.
        firstFrameTime = -1;
        lastFrameInTU = -1;
    }

    @Override
    public void pause() {
        recorderPaused = true;
    }

    @Override
    public void resume(long timestamp) {
        recorderPaused = false;
    }

    @Override
    public int getCameraMaxZoom() {
        return cameraZoomMax;
    }

    @Override
    public void setCameraZoom(int zoom) {
        // Out-of-range values are logged and ignored; getCameraMaxZoom gives the upper bound.
        if (camera == null || zoom < 0 || zoom > cameraZoomMax) {
            Log.w(TAG, "Unsupported zoom value: " + zoom);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    @Override
    public List<String> getSupportedColorEffects() {
        return camera == null ? null : camera.getParameters().getSupportedColorEffects();
    }

    @Override
    public void setColorEffect(String effect) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // null resets the effect to EFFECT_NONE.
            parameters.setColorEffect(effect == null ? Camera.Parameters.EFFECT_NONE : effect);
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public int getOutputFrameWidth() {
        return outputWidth;
    }

    @Override
    public int getOutputFrameHeight() {
        return outputHeight;
    }

    @Override
    public void setSnapshotListener(IFlySnapshotListener listener) {
        snapshotListener = listener;
    }

    @Override
    public void takeSnapshot() {
        snapshotRequested = true;
    }

    @Override
    public void setTestMode(int mode) {
        testMode = mode;
    }

    @Override
    public void setScaleOutputSizeToHalf(boolean half) {
        scaleOutputSizeToHalf = half;
        updateOutputSize();
    }

    @Override
    public void setNotMirrorFrontCamera(boolean notMirror) {
        notMirrorFrontCamera = notMirror;
    }

    @Override
    public void setWrongUVColor(boolean wrong) {
        wrongUVColor = wrong;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null || cameraWidth == 0) {
            return;
        }
        if (snapshotRequested && snapshotListener != null) {
            snapshotRequested = false;
            // The snapshot is the raw, unrotated camera frame with frameRotation passed along, and
            // it is taken even when not recording.
            snapshotListener.onImageArrived(new YuvImage(data, ImageFormat.NV21, cameraWidth, cameraHeight, null),
                    frameRotation, cameraWidth - 1, cameraHeight - 1);
        }
        if (!recorderRunning || recorderPaused || !dataReceiver.canReceiveData()) {
            return;
        }
        // No frame is kept until the receiver has a start time; then one frame per slot of the
        // frame interval.
        long now = System.currentTimeMillis();
        if (firstFrameTime < 0) {
            if (dataReceiver.getVideoStartTime() <= 0) {
                return;
            }
            firstFrameTime = now;
            onFirstFrame();
        } else {
            // E.g. at 15 fps, a frame 200 ms after the first falls in slot 3, and one at 230 ms is
            // also slot 3, so it is dropped. The first frame claims no slot, so the next frame in
            // slot 0 is kept too.
            int frameInTU = (int) ((now - firstFrameTime) * cameraFps / 1000);
            if (frameInTU == lastFrameInTU) {
                return;
            }
            lastFrameInTU = frameInTU;
        }
        processFrame(data);
    }

    /**
     * Hook for subclasses, called once per recording just before the first frame is processed.
     */
    protected void onFirstFrame() {
    }

    protected void processFrame(byte[] nv21) {
        int ySize = outputWidth * outputHeight;
        // Output is width*height luma plus a quarter each of U and V, e.g. 480x640 needs 460800
        // bytes.
        if (frame == null || frame.length < ySize * 3 / 2) {
            frame = new byte[ySize * 3 / 2];
        }
        convertFrame(nv21, frame, false);
        // Fresh plane arrays each frame, separate from the reused frame buffer.
        byte[] y = new byte[ySize];
        byte[] u = new byte[ySize / 4];
        byte[] v = new byte[ySize / 4];
        System.arraycopy(frame, 0, y, 0, ySize);
        System.arraycopy(frame, ySize, u, 0, ySize / 4);
        System.arraycopy(frame, ySize + ySize / 4, v, 0, ySize / 4);
        dataReceiver.onRecvVideoData(y, u, v, outputWidth, outputHeight);
    }

    /**
     * The camera's NV21 frame to the output size as I420, or NV12 when nv12 is set: turned by
     * frameRotation, mirrored when frameMirror, its centre cropped to the output's aspect and
     * scaled by nearest pixel.
     */
    protected void convertFrame(byte[] nv21, byte[] out, boolean nv12) {
        int ow = outputWidth;
        int oh = outputHeight;
        int cw = cameraWidth;
        int ch = cameraHeight;
        // At 90 or 270 the rotated frame has the camera's width and height swapped.
        boolean turned = frameRotation % 180 != 0;
        if (columnMap == null || columnMap.length != ow || rowMap.length != oh) {
            int rw = turned ? ch : cw;
            int rh = turned ? cw : ch;
            int cropW = rw;
            int cropH = rh;
            // Crops the wider dimension to the output aspect. E.g. camera 640x480 turned 90 (rw
            // 480, rh 640) into 360x360: 172800 is not greater than 230400, so cropH = 480 and
            // rows start at (640 - 480) / 2 = 80.
            if ((long) rw * oh > (long) rh * ow) {
                cropW = rh * ow / oh;
            } else {
                cropH = rw * oh / ow;
            }
            columnMap = new int[ow];
            rowMap = new int[oh];
            for (int x = 0; x < ow; x++) {
                // Mirroring reverses the column order before scaling, so output x = 0 reads the
                // rightmost cropped column.
                columnMap[x] = (rw - cropW) / 2 + (frameMirror ? ow - 1 - x : x) * cropW / ow;
            }
            for (int y = 0; y < oh; y++) {
                rowMap[y] = (rh - cropH) / 2 + y * cropH / oh;
            }
        }
        int ySize = ow * oh;
        for (int y = 0; y < oh; y++) {
            int ry = rowMap[y];
            for (int x = 0; x < ow; x++) {
                int rx = columnMap[x];
                int sx, sy;
                switch (frameRotation) {
                    // Maps a point of the rotated frame back to the sensor frame, e.g. at 90 the
                    // output's top-left (0,0) reads the sensor's bottom-left (0, ch-1).
                    case 90: sx = ry; sy = ch - 1 - rx; break;
                    case 180: sx = cw - 1 - rx; sy = ch - 1 - ry; break;
                    case 270: sx = cw - 1 - ry; sy = rx; break;
                    default: sx = rx; sy = ry; break;
                }
                out[y * ow + x] = nv21[sy * cw + sx];
                // Chroma is written once per 2x2 output block, at even x and y, sampled at that
                // block's source pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // The NV21 chroma plane follows the cw*ch luma, one row per two luma rows,
                    // interleaved V then U starting at an even column.
                    int uv = cw * ch + (sy / 2) * cw + (sx & ~1);
                    byte v = nv21[uv];
                    byte u = nv21[uv + 1];
                    if (wrongUVColor) {
                        byte t = u;
                        u = v;
                        v = t;
                    }
                    if (nv12) {
                        // NV12 keeps U and V interleaved in rows of full width ow, at x and x+1.
                        out[ySize + (y / 2) * ow + x] = u;
                        out[ySize + (y / 2) * ow + x + 1] = v;
                    } else {
                        // I420 puts a U plane and then a V plane, each (ow/2) by (oh/2).
                        out[ySize + (y / 2) * (ow / 2) + x / 2] = u;
                        out[ySize + ySize / 4 + (y / 2) * (ow / 2) + x / 2] = v;
                    }
                }
            }
        }
    }

    /**
     * Same message shape as the audio recorder but with sender 1; value carries the detail for the
     * given type.
     */
    protected void notifyStatusChange(int type, int value) {
        if (messageHandler != null) {
            FlyMediaStatusMessage statusMessage = new FlyMediaStatusMessage(1);
            statusMessage.setMessageType(type);
            statusMessage.setIntValue(value);
            Message msg = messageHandler.obtainMessage();
            msg.obj = statusMessage;
            messageHandler.sendMessage(msg);
        }
    }
}

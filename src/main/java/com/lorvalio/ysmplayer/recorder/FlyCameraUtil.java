/*
 * Static helpers over the legacy android.hardware.Camera API: finding a camera id by facing and
 * choosing a preview size. findCamera scans ids in order and returns the first match or -1, and
 * hasCamera and the front and back finders build on it. The size choice works on
 * Camera.Parameters, so a caller holding an open camera, as FlyVideoRecorder.startPreview does,
 * can use it directly. The cameraId overload opens the camera itself and always releases it in
 * finally.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Camera lookups: which cameras exist and the preview size that best fits a wanted size.
 */
public class FlyCameraUtil {
    private static final String TAG = "FlyCameraUtil";

    /** Whether a camera faces this way (Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT). */
    public static boolean hasCamera(int facing) {
        return findCamera(facing) >= 0;
    }

    public static int findFrontFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int findBackFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids are scanned from 0, so the lowest id facing the wanted way wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the camera to read its preview sizes; null when it cannot be opened. */
    public static Point getBestFitResolution(int cameraId, int width, int height) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            return getBestFitResolution(camera.getParameters(), width, height);
        } catch (Exception e) {
            Log.e(TAG, "getBestFitResolution: open camera " + cameraId + " failed: " + e.getMessage());
            return null;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * The wanted size if supported, else the smallest preview size covering it, else the largest
     * one. Sizes compare landscape, so 480x640 is looked up as 640x480.
     */
    public static Point getBestFitResolution(Camera.Parameters parameters, int width, int height) {
        // Normalises to landscape, e.g. asking 480x640 searches for w=640, h=480.
        int w = Math.max(width, height);
        int h = Math.min(width, height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size cover = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            if (size.width == w && size.height == h) {
                return new Point(w, h);
            }
            if (size.width >= w && size.height >= h
                    && (cover == null || size.width * size.height < cover.width * cover.height)) {
                cover = size;
            }
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        // best is never null here because the list was checked non-empty, so largest is always
        // set.
        Camera.Size best = cover != null ? cover : largest;
        return new Point(best.width, best.height);
    }
}

// Stand-in for the GPUImage sample app's CameraHelper (as the fork extended it): camera count, open, info, orientation.
package jp.co.cyberagent.android.gpuimage.sample.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {
    private int lastCameraId = 0;

    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        lastCameraId = id;
        return Camera.open(id);
    }

    /** Degrees the camera's frames are turned by to show upright at this screen rotation. */
    public int getCameraDisplayOrientation(Activity activity, int cameraId, int screenRotation) {
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (screenRotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** As getCameraDisplayOrientation, for the camera opened last. */
    public int getCameraDisplayOrientationValue(int screenRotation) {
        return getCameraDisplayOrientation(null, lastCameraId, screenRotation);
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}

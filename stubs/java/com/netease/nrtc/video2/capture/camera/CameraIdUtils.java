// Stand-in for NetEase NRTC's camera id helper (SDK internals): id 1 is the front camera.
package com.netease.nrtc.video2.capture.camera;

import android.hardware.Camera;

public final class CameraIdUtils {
    public static boolean isFrontCamera(int id) {
        return id == 1;
    }

    public static String getCameraName(int id) {
        return id < Camera.getNumberOfCameras() ? "Camera " + id : null;
    }
}

/*
 * Static helpers that turn the default display's Surface rotation constant into degrees and map
 * integer scale mode codes onto the renderer's ScaleMode constants.
 */
package com.netease.nrtc.hardware;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.video2.gl.RendererCommon.ScaleMode;

/**
 * 显示设备相关的一些辅助方法。
 */
public final class DisplayHelper {

    /**
     * 获取当前显示的旋转角度.
     *
     * @param context 上下文
     */
    public static int getDisplayRotation(Context context) {
        // Reads the rotation of the default display from the WindowManager; the context must
        // provide that service.
        final int rotation = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        return rotationToDegrees(rotation);
    }

    /**
     * 转换为支持的缩放策略.
     */
    public static int toScaleMode(int scaleMode) {
        switch (scaleMode) {
            // resize
            case 0:
                return ScaleMode.SCALE_ASPECT_FIT;
            // crop
            case 1:
                return ScaleMode.SCALE_ASPECT_FILL;
            // balanced
            case 2:
                return ScaleMode.SCALE_ASPECT_BALANCED;
            default:
                // Any code outside 0 to 2 is treated like code 2, so callers never get an unmapped
                // value.
                return ScaleMode.SCALE_ASPECT_BALANCED;
        }
    }

    /**
     * 将当前{@link android.view.WindowManager}中{@link android.view.Display#getRotation}
     * 的值转换成实际的旋转角度
     * 0 => 0度 1 => 90度 2 => 180度 3 => 270度
     */
    public static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // Values outside the four Surface constants are treated as no rotation.
                return 0;
        }
    }
}

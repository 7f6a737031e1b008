// Stand-in for NetEase NRTC's device info helper (SDK internals).
package com.netease.nrtc.base;

import android.os.Build;

public final class DeviceInfo {
    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}

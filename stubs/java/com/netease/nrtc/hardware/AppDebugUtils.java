// Stand-in for NetEase NRTC's debug flags helper (SDK internals).
package com.netease.nrtc.hardware;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class AppDebugUtils {
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isVerboseLogEnabled(Context context) {
        return false;
    }
}

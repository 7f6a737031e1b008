// Stand-in for NetEase NRTC's permission checks (SDK internals).
package com.netease.nrtc.base;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {
    public static List<String> getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String p : new String[] {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}) {
            if (!has(context, p)) {
                missing.add(p);
            }
        }
        return missing;
    }

    public static boolean hasStoragePermission(Context context) {
        return has(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static boolean hasWakeLockPermission(Context context) {
        return has(context, "android.permission.WAKE_LOCK");
    }

    private static boolean has(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

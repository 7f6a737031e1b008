// Stand-in for NetEase IM SDK's internal log: writes to android.util.Log.
package com.netease.nimlib.log;

import android.util.Log;

public final class NimLog {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}

// Stand-in for NetEase NRTC's native trace log (SDK internals): writes to android.util.Log.
package com.netease.nrtc.base;

import android.util.Log;

public final class Trace {
    public enum TraceLevel {
        kTraceVerbose(0xffff), kTraceInfo(0x0001);
        public final int level;

        TraceLevel(int level) {
            this.level = level;
        }
    }

    public static void init() {
    }

    public static void release() {
    }

    public static void flush() {
    }

    public static void setTraceFilter(int level) {
    }

    public static void setTraceFile(String path, boolean append) {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}

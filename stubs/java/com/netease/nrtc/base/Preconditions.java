// Stand-in for NetEase NRTC's argument checks (SDK internals).
package com.netease.nrtc.base;

public final class Preconditions {
    public static void checkNotNull(Object o, String msg) {
        if (o == null) {
            throw new NullPointerException(msg);
        }
    }

    public static void ensureNotNull(Object o) {
        checkNotNull(o, null);
    }

    public static void checkArgument(boolean ok) {
        checkArgument(ok, null);
    }

    public static void checkArgument(boolean ok, String msg) {
        if (!ok) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static boolean checkResult(boolean ok, String tag, String what) {
        if (!ok) {
            Trace.error(tag, what + " failed");
        }
        return ok;
    }
}

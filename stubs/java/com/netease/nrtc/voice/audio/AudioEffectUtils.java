// Stand-in for NetEase NRTC's audio effect switches (SDK internals).
package com.netease.nrtc.voice.audio;

public final class AudioEffectUtils {
    private static boolean aec, ns, sdkAec, sdkNs;

    public static void setAecEnabled(boolean on) {
        aec = on;
    }

    public static boolean isAecEnabled() {
        return aec;
    }

    public static void setSdkAecPriority(boolean on) {
        sdkAec = on;
    }

    public static boolean isSdkAecPriority() {
        return sdkAec;
    }

    public static void setNsEnabled(boolean on) {
        ns = on;
    }

    public static boolean isNsEnabled() {
        return ns;
    }

    public static void setSdkNsPriority(boolean on) {
        sdkNs = on;
    }

    public static boolean isSdkNsPriority() {
        return sdkNs;
    }
}

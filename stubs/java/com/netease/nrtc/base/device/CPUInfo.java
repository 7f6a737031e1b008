// Stand-in for NetEase NRTC's native CPU probe (SDK internals): only the core count is known here.
package com.netease.nrtc.base.device;

public final class CPUInfo {
    public static int getCpuFamily() {
        return 0;
    }

    public static long getCpuFeatures() {
        return 0;
    }

    public static int getCpuPart() {
        return 0;
    }

    public static int getCpuImplementer() {
        return 0;
    }

    public static long getMaxFrequency() {
        return 0;
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}

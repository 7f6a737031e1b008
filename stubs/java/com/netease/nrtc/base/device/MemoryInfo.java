// Stand-in for NetEase NRTC's memory probe (SDK internals): 0 means unknown.
package com.netease.nrtc.base.device;

public final class MemoryInfo {
    public static long getTotalMemory() {
        return 0;
    }
}

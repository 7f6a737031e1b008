// Stand-in for NetEase NRTC's engine clock (SDK internals).
package com.netease.nrtc.engine;

public final class EngineClock {
    public static long startTimeMs;
}

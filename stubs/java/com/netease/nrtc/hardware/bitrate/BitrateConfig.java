// Stand-in for NetEase NRTC's bitrate range (SDK internals).
package com.netease.nrtc.hardware.bitrate;

public final class BitrateConfig {
    public int initial, min, max;

    @Override
    public String toString() {
        return "[" + initial + ", " + min + ", " + max + "]";
    }
}

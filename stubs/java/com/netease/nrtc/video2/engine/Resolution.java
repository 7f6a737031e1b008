// Stand-in for NetEase NRTC's video size value (SDK internals).
package com.netease.nrtc.video2.engine;

public final class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

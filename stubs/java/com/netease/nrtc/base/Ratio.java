// Stand-in for NetEase NRTC's width:height ratio value (SDK internals).
package com.netease.nrtc.base;

public final class Ratio {
    public final int width;
    public final int height;

    public Ratio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + ":" + height;
    }
}

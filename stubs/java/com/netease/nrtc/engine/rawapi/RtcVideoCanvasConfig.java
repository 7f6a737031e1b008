// Stand-in for NetEase NRTC's video canvas setup (SDK internals).
package com.netease.nrtc.engine.rawapi;

public final class RtcVideoCanvasConfig {
    public interface Canvas {
        boolean attached();

        long attachedId();
    }

    public long uid;
    public Canvas canvas;
    public boolean mirror;
    public int scalingType;
}

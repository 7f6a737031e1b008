// Stand-in for NetEase NRTC's renderer constants (SDK internals).
package com.netease.nrtc.video2.gl;

public final class RendererCommon {
    public static final class ScaleMode {
        public static final int SCALE_ASPECT_FIT = 0;
        public static final int SCALE_ASPECT_FILL = 1;
        public static final int SCALE_ASPECT_BALANCED = 2;
    }
}

// Stand-in for NetEase NRTC's EGL context holder (SDK internals): plain, no GL.
package com.netease.nrtc.video2.gl;

public final class EglBase {
    public static final class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}

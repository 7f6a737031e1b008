// Stand-in for NetEase NRTC's remote video channel table (SDK internals): plain, keeps the channels.
package com.netease.nrtc.video2;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.video2.channel.VideoChannel;
import com.netease.nrtc.video2.engine.VideoConfig;
import com.netease.nrtc.video2.gl.EglBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class VideoChannelManager {
    public static final class FramePool {
        public void release() {
        }
    }

    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final Map<Long, VideoChannel> channels = new HashMap<>();
    public final AtomicInteger videoProfile = new AtomicInteger();
    public final AtomicBoolean videoMirror = new AtomicBoolean();
    public final FramePool pool = new FramePool();
    public final Context context;
    public final EglBase.Context eglContext;
    public final VideoConfig eventSink;
    public final VideoConfig config;

    public VideoChannelManager(Context context, EglBase.Context eglContext, VideoConfig config) {
        this.context = context;
        this.eglContext = eglContext;
        this.eventSink = config;
        this.config = config;
    }

    public boolean isReceiving(long uid) {
        return false;
    }

    public boolean isHardwareDecoder(long uid) {
        return false;
    }

    public boolean takeSnapshot(long uid) {
        return false;
    }

    public void setupCanvas(long uid, RtcVideoCanvasConfig.Canvas canvas, boolean mirror, int scalingType) {
    }

    public void setProtocolVersion(long uid, int version) {
    }

    public void setCodec(long uid, int codec) {
    }

    public void stopRendering(long uid) {
    }

    public void setRotateBeforeRender(boolean on) {
    }
}

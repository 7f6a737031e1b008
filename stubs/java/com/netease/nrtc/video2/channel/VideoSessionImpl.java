// Stand-in for NetEase NRTC's remote video session (SDK internals).
package com.netease.nrtc.video2.channel;

import android.content.Context;

import com.netease.nrtc.video2.engine.VideoConfig;
import com.netease.nrtc.video2.gl.EglBase;

public final class VideoSessionImpl extends VideoChannel {
    public VideoSessionImpl(Context context, EglBase.Context eglContext, VideoConfig eventSink, VideoConfig config,
                            long uid, int protocolVersion) {
    }
}

// Stand-in for NetEase NRTC's local video stream implementation (SDK internals).
package com.netease.nrtc.video2.channel;

import android.content.Context;

import com.netease.nrtc.engine.DeviceEventListener;
import com.netease.nrtc.video2.engine.VideoConfig;
import com.netease.nrtc.video2.gl.EglBase;

public final class VideoEngineCoreImpl extends VideoEngineCore {
    public VideoEngineCoreImpl(Context context, EglBase.Context eglContext, DeviceEventListener listener,
                               VideoConfig config) {
    }
}

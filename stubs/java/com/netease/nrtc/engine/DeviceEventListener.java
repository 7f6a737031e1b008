// Stand-in for NetEase NRTC's device event callback (SDK internals).
package com.netease.nrtc.engine;

public interface DeviceEventListener {
    void onVideoDeviceEvent(long uid, int event, String msg);

    void onAudioDeviceEvent(int event, String msg);
}

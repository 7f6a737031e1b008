// Stand-in for NetEase NRTC's video engine callback (SDK internals).
package com.netease.nrtc.video2.engine;

import com.netease.nrtc.sdk.common.NRtcVideoFrame;

public interface VideoConfig {
    void sendVideo(byte[] data, int len, int channel);

    void requestRemoteKeyFrame(long uid);

    void onFirstVideoFrameAvailable(long uid);

    void onFirstFrameRendered(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onSnapshot(long uid, boolean ok, String file);

    void onVideoCapturerStarted(boolean local);

    void onVideoCapturerStopped();

    int onVideoFrameFilter(NRtcVideoFrame frame);
}

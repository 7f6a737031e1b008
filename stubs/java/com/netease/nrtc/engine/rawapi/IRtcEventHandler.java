// Stand-in for NetEase NRTC's raw engine event callback (SDK internals).
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

public interface IRtcEventHandler {
    void onJoinedChannel(int code, String videoFile, String audioFile);

    void onLeaveChannel();

    void onCallEstablished();

    void onDisconnectServer();

    void onUserJoined(long uid);

    void onUserLeave(long uid, int reason);

    void onNetworkQuality(long uid, int quality);

    void onProtocolIncompatible(int code);

    void onConnectionTypeChanged(int type);

    void onDeviceEvent(int code, String msg);

    void onAudioOutputDeviceChanged(int device);

    void onLocalRecordEnd(String[] files, int event);

    void onStartLiveResult(int code);

    void onStopLiveResult(int code);

    void onUserMuteAudio(long uid, boolean muted);

    void onUserMuteVideo(long uid, boolean muted);

    void onUserSwitchToVideo(long uid);

    void onUserSwitchToAudio(long uid);

    void onUserRecordStatusChange(long uid, boolean recording);

    void onFirstVideoFrameAvailable(long uid);

    void onFirstVideoFrameRendered(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onTakeSnapshotResult(long uid, boolean ok, String file);

    void onVideoCapturerStarted(boolean local);

    void onVideoCapturerStopped();

    int onVideoFrameFilter(NRtcVideoFrame frame);

    int onAudioFrameFilter(NRtcAudioFrame frame);

    void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume);

    void onAudioMixingEvent(int event);
}

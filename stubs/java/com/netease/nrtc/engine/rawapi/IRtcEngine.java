// Stand-in for NetEase NRTC's raw engine API (SDK internals): the members RtcEngineImpl overrides, plus build info.
package com.netease.nrtc.engine.rawapi;

public abstract class IRtcEngine {
    public static String versionName() {
        return "0";
    }

    public static int versionCode() {
        return 0;
    }

    public static String buildRevision() {
        return "";
    }

    public static String buildBranch() {
        return "";
    }

    public static String buildDate() {
        return "";
    }

    public static String serverEnv() {
        return "";
    }

    public static String buildHost() {
        return "";
    }

    public static String buildType() {
        return "";
    }

    public abstract RtcParameters getParameters(RtcParameters parameters);

    public abstract void setParameters(RtcParameters parameters);

    public abstract void dispose();

    public abstract boolean joinChannel(RtcConfig config);

    public abstract void leaveChannel();

    public abstract RtcStatistic getStatistic();

    public abstract void setupVideoCanvas(RtcVideoCanvasConfig config);

    public abstract boolean hasMultipleCameras();

    public abstract boolean frontCameraIsUsing();

    public abstract void switchCamera();

    public abstract boolean takeSnapshot(long uid);

    public abstract boolean setRole(int role);

    public abstract int getRole();

    public abstract boolean switchToVideoMode();

    public abstract boolean switchToAudioMode();

    public abstract int getRtcMode();

    public abstract boolean muteLocalVideoStream(boolean muted);

    public abstract boolean muteRemoteVideoStream(long uid, boolean muted);

    public abstract boolean localVideoStreamMuted();

    public abstract boolean remoteVideoStreamMuted(long uid);

    public abstract boolean startLocalRecording();

    public abstract void stopLocalRecording();

    public abstract boolean isLocalRecording();

    public abstract boolean startLive();

    public abstract boolean stopLive();

    public abstract boolean startAudioMixing(String path, boolean loopback, boolean replace, int cycle, float volume);

    public abstract boolean stopAudioMixing();

    public abstract boolean resumeAudioMixing();

    public abstract boolean pauseAudioMixing();

    public abstract void muteRemoteAudioStream(long uid, boolean muted);

    public abstract boolean muteLocalAudioStream(boolean muted);

    public abstract boolean localAudioStreamMuted();

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract boolean isSpeakerOn();

    public abstract void setSpeakerOn(boolean on);

    public abstract void sendCommand(String command, long uid);
}

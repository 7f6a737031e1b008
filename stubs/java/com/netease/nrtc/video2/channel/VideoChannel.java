// Stand-in for NetEase NRTC's remote video channel (SDK internals): plain, renders nothing.
package com.netease.nrtc.video2.channel;

public class VideoChannel {
    public void setVideoProfile(int profile) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setLevel(int level) {
    }

    public void setMode(int mode) {
    }

    public void setSendEnabled(boolean on) {
    }

    public void setReceiveEnabled(boolean on) {
    }

    public void refreshPreview() {
    }

    public void onPacket(int timestamp, byte[] data, int length) {
    }

    public void release() {
    }

    public void dispose() {
    }
}

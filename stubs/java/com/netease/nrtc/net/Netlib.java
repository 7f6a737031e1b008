// Stand-in for NetEase NRTC's native network library (SDK internals): plain, sends nothing.
package com.netease.nrtc.net;

public final class Netlib {
    public static int version() {
        return 0;
    }

    public static void sendAudio(byte[] data, int len, int channel) {
    }

    public static void sendVideo(byte[] data, int len, int channel) {
    }

    public static void sendNotify(byte[] data, int len, long uid) {
    }

    public static void setLiveUrl(String url) {
    }

    public static void setVideoQuality(int quality) {
    }

    public static void setAudioRateAndRttThreshold(int max, int min, int rttMax, int rttMin) {
    }

    public static void setVideoRateThreshold(int initial, int max, int min) {
    }
}

// Stand-in for NetEase NRTC's native voice engine (SDK internals): plain, every call succeeds and does nothing.
package com.netease.nrtc.voice;

public final class VoiceEngineNative {
    public long nativeHandle;

    public boolean acquire(boolean create) {
        return true;
    }

    public void release() {
    }

    public int initAudioParameters(long h, int sampleRate, int channels, boolean aec, boolean ns, boolean sdkAec,
                                   boolean sdkNs, boolean agc, int source) {
        return 0;
    }

    public void setSendCodec(long h, int payloadType, int sampleRate, int packetSize, int channels, int bitrate,
                             boolean dtx) {
    }

    public void setSendCodecRate(long h, long rate) {
    }

    public void setEngineManualMode(long h, int payloadType, int sampleRate) {
    }

    public int adjustPacketSize(long h, boolean decrease) {
        return 0;
    }

    public int startSend(long h) {
        return 0;
    }

    public int stopSend(long h) {
        return 0;
    }

    public void startPlayout(long h) {
    }

    public void stopPlayout(long h) {
    }

    public void startChannelPlayout(long uid) {
    }

    public void stopChannelPlayout(long uid) {
    }

    public boolean playing(long h, long uid) {
        return false;
    }

    public void receivePacket(long h, long uid, byte[] data, int offset, int length, long timestamp) {
    }

    public boolean getSendChannelStatistics(long h, int[] stats) {
        return false;
    }

    public boolean getReceiveChannelStatistics(long h, long uid, int[] stats) {
        return false;
    }

    public boolean isMute(long h) {
        return false;
    }

    public void notifyAudioRouter(long h, int route) {
    }

    public void setReportSpeaker(long h, boolean on) {
    }

    public boolean isReportSpeakerEnabled(long h) {
        return false;
    }

    public void setOsCategory(long h, int category) {
    }

    public void setDtx(long h, boolean on) {
    }

    public void setMixingStreamVolume(long h, float volume) {
    }

    public int startAudioMixing(long h, String path, boolean loopback, boolean replace, int cycle, float volume) {
        return 0;
    }

    public int stopAudioMixing(long h) {
        return 0;
    }

    public void pauseAudioMixing(long h) {
    }

    public void resumeAudioMixing(long h) {
    }
}

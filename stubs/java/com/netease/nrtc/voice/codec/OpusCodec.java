// Stand-in for NetEase NRTC's Opus codec settings (SDK internals).
package com.netease.nrtc.voice.codec;

public final class OpusCodec extends AudioCodec {
    public OpusCodec(int sampleRate, int packetMs) {
        super(111, sampleRate, packetMs);
    }

    public static OpusCodec create(boolean highQuality) {
        return new OpusCodec(highQuality ? 48000 : 16000, 20);
    }

    public static OpusCodec createLongFrame(boolean highQuality) {
        return new OpusCodec(highQuality ? 48000 : 16000, 60);
    }
}

// Stand-in for NetEase NRTC's voice codec settings (SDK internals).
package com.netease.nrtc.voice.codec;

public class AudioCodec {
    public int payloadType, sampleRate, packetSize, channels = 1, bitrate;
    public boolean dtx;

    AudioCodec(int payloadType, int sampleRate, int packetMs) {
        this.payloadType = payloadType;
        this.sampleRate = sampleRate;
        this.packetSize = sampleRate / 1000 * packetMs;
    }
}

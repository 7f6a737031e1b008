// Stand-in for NetEase NRTC's iSAC codec settings (SDK internals).
package com.netease.nrtc.voice.codec;

public final class IsacCodec extends AudioCodec {
    public IsacCodec(int packetMs) {
        super(103, 16000, packetMs);
    }

    public static IsacCodec create() {
        return new IsacCodec(30);
    }
}

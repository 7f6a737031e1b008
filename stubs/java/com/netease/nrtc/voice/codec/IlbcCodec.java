// Stand-in for NetEase NRTC's iLBC codec settings (SDK internals).
package com.netease.nrtc.voice.codec;

public final class IlbcCodec extends AudioCodec {
    public IlbcCodec(int packetMs) {
        super(102, 8000, packetMs);
    }

    public static IlbcCodec create() {
        return new IlbcCodec(20);
    }
}

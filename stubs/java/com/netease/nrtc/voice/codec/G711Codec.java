// Stand-in for NetEase NRTC's G.711 codec settings (SDK internals).
package com.netease.nrtc.voice.codec;

public final class G711Codec extends AudioCodec {
    public G711Codec(int packetMs) {
        super(0, 8000, packetMs);
    }

    public static G711Codec create() {
        return new G711Codec(20);
    }
}

// Stand-in for NetEase NRTC's byte reader (SDK internals): big-endian reads from a wrapped array.
package com.netease.nrtc.base.buffer;

import java.nio.ByteBuffer;

public final class ByteReader {
    public int position;
    private byte[] data;

    public void wrap(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    private ByteBuffer take(int n) {
        ByteBuffer b = ByteBuffer.wrap(data, position, n);
        position += n;
        return b;
    }

    public int readInt() {
        return take(4).getInt();
    }

    public long readLong() {
        return take(8).getLong();
    }

    public short readShort() {
        return take(2).getShort();
    }

    public byte readByte() {
        return take(1).get();
    }

    public void readBytes(byte[] dst, int len) {
        take(len).get(dst, 0, len);
    }
}

// Stand-in for NetEase NRTC's received video frame header (SDK internals).
package com.netease.nrtc.video2;

public final class FrameInfo {
    public byte[] data;
    public int dataLen, frameType, profile, layer, sequence, rotate;
    public long timestamp;
    public short width, height;
}

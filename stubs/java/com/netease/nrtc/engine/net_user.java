// Stand-in for NetEase NRTC's per-user call record (SDK internals).
package com.netease.nrtc.engine;

public final class net_user {
    public long uid;
    public int protocolVersion;
    public int joinType;
}

// Stand-in for NetEase NRTC's joined user info (SDK internals).
package com.netease.nrtc.net;

public final class user_info {
    public int net_version, join_type;
}

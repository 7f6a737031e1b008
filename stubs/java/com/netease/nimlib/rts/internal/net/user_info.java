// Stand-in for NetEase IM SDK's real-time session user info (SDK internals).
package com.netease.nimlib.rts.internal.net;

public final class user_info {
    public long clientid;
}

// Stand-in for NetEase IM SDK's real-time session login result (SDK internals).
package com.netease.nimlib.rts.internal.net;

public final class auth_result {
    public int code;
    public String filePath, fileName;
}

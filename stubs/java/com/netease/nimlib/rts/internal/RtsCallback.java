// Stand-in for NetEase IM SDK's real-time session callback (SDK internals).
package com.netease.nimlib.rts.internal;

public interface RtsCallback {
    void onError(int code);

    void onLoginResult(int code, String file);

    void onConnected();

    void onDisconnected();

    void onUserJoin(long uid);

    void onUserLeave(long uid, int reason);

    void onData(byte[] data, int length, long type);
}

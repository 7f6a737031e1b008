// Stand-in for NetEase IM SDK's native real-time session network engine (SDK internals): plain, connects nowhere.
package com.netease.nimlib.rts.internal.net;

public final class NetEngine {
    public interface NetEventListener {
        void onError(int code);

        void onLogin(auth_result result);

        void onConnected();

        void onDisconnected();

        void onUserJoin(user_info info);

        void onUserLeave(long uid, int reason);

        void onData(byte[] data, int length, long type);
    }

    public NetEngine(NetEventListener listener) {
    }

    public boolean init() {
        return true;
    }

    public boolean connect(net_config config) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean sendData(byte[] data, int length, long type) {
        return false;
    }

    public void stop() {
    }

    public void release() {
    }
}

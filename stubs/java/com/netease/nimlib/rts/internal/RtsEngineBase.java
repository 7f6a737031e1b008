// Stand-in for NetEase IM SDK's real-time session engine base (SDK internals).
package com.netease.nimlib.rts.internal;

public abstract class RtsEngineBase {
    public abstract boolean isReady();

    public abstract boolean start(RtsConfig config);

    public abstract boolean sendData(byte[] data, int length, long type);

    public abstract void stop();

    public abstract void release();
}

// Stand-in for NetEase NRTC's native recording engine (SDK internals): plain, records nothing.
package com.netease.nrtc.rec;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RecEngineNative {
    public final Lock lock = new ReentrantLock();
    public long nativeRecEngine;
    public int refCount;

    public boolean create(String path) {
        return false;
    }

    public void dispose() {
    }
}

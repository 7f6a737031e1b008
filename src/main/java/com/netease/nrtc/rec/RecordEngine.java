/*
 * Records a session to a file through a native recording engine and watches free external storage
 * while recording runs. start creates the native engine for the path, hands its native handle to
 * each registered sink and posts a storage check on the main looper. stop hands the sinks 0,
 * releases one reference on the native engine, disposing it when the count reaches zero, and
 * cancels the check. The started flag, guarded by the instance monitor, turns a repeated start or
 * stop into a no-op.
 */
package com.netease.nrtc.rec;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.List;

public final class RecordEngine {
    private boolean started = false;
    private RecEngineNative engine;
    /**
     * Called on the main thread with the remaining byte count; may be null, in which case low
     * storage only ends the polling.
     */
    LowStorageListener listener;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the record sink and the audio mixer in that order; either may be null and is then
     * skipped when attaching or detaching.
     */
    List<RecordSink> my;
    // Checks free external storage every second and reports once it drops below 5 MB.
    private Runnable r = new Runnable() {
        @Override
        public final void run() {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The long-returning StatFs getters exist only from API 18; older releases use the int
            // versions widened to long.
            long blockSize = DeviceInfo.isSdkAtLeast(18) ? statFs.getBlockSizeLong() : (long) statFs.getBlockSize();
            long blockCount = DeviceInfo.isSdkAtLeast(18) ? statFs.getAvailableBlocksLong() : (long) statFs.getAvailableBlocks();
            if (blockSize * blockCount < 5242880) {
                if (RecordEngine.this.listener != null) {
                    RecordEngine.this.listener.onLowStorage(blockCount * blockSize);
                }
                // Returning without reposting ends the polling, so the listener fires at most once
                // per start.
                return;
            }
            RecordEngine.this.mainHandler.postDelayed(this, 1000);
        }
    };

    public final synchronized boolean isRecording() {
        return this.started;
    }

    public interface LowStorageListener {
        void onLowStorage(long j);
    }

    public RecordEngine(LowStorageListener storageListener, RecordSink recordSink, RecordSink audioMixer) {
        this.listener = storageListener;
        this.engine = new RecEngineNative();
        this.my = new ArrayList<>();
        this.my.add(recordSink);
        this.my.add(audioMixer);
    }

    public final synchronized boolean start(String filePath) {
        boolean z = false;
        synchronized (this) {
            Trace.info("RecordEngine_J", "start");
            // create runs only when not already started; if it fails, no sink is attached, no
            // check is posted and false is returned.
            if (!this.started && this.engine.create(filePath)) {
                for (RecordSink recordSink : this.my) {
                    if (recordSink != null) {
                        recordSink.attachSession(this.engine.nativeRecEngine);
                    }
                }
                this.mainHandler.post(this.r);
                this.started = true;
                z = true;
            }
        }
        return z;
    }

    public final synchronized void stop() {
        Trace.info("RecordEngine_J", "shutdown");
        if (this.started) {
            for (RecordSink recordSink : this.my) {
                if (recordSink != null) {
                    // Passing 0 detaches every sink before the native handle is released below.
                    recordSink.attachSession(0);
                }
            }
            RecEngineNative recEngineNative = this.engine;
            try {
                recEngineNative.lock.lock();
                // Disposal happens only when this stop drops the last reference; a negative count
                // is clamped back to 0 instead.
                if (recEngineNative.refCount > 0) {
                    recEngineNative.refCount--;
                    if (recEngineNative.refCount == 0) {
                        long currentTimeMillis = System.currentTimeMillis();
                        recEngineNative.dispose();
                        Trace.flush();
                        recEngineNative.nativeRecEngine = 0;
                        Trace.info("RecEngineNative_J", "dispose rec engine:" + (System.currentTimeMillis() - currentTimeMillis));
                    }
                } else if (recEngineNative.refCount < 0) {
                    recEngineNative.refCount = 0;
                }
            } finally {
                recEngineNative.lock.unlock();
            }
            // Cancels any pending storage check so it cannot fire after recording stops.
            this.mainHandler.removeCallbacks(this.r);
            this.started = false;
            Trace.info("RecordEngine_J", "shutdown  done");
        } else {
            Trace.info("RecordEngine_J", "shutdown  no start");
        }
    }
}

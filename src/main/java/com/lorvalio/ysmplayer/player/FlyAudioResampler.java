/*
 * Wraps a native resampler through an integer handle: init creates it for a given source and
 * target channel count and sample rate, resample converts byte buffers through it, and uninit
 * frees it.
 */
package com.lorvalio.ysmplayer.player;

import android.util.Log;

public class FlyAudioResampler {
    /**
     * Handle from n_InitResampler; a negative value means not initialised, and resample then
     * returns 0 without calling native code.
     */
    private int pid = -1;

    public FlyAudioResampler() {
    }

    public boolean init(int srcChannelNumber, int srcSampleRate, int dstChannelNumber, int dstSampleRate) {
        pid = n_InitResampler(srcChannelNumber, srcSampleRate, dstChannelNumber, dstSampleRate);
        return (pid >= 0);
    }

    public void uninit() {
        // A second call does nothing, since the handle is reset to -1.
        if (pid >= 0) {
            n_DestroyResampler(pid);
            pid = -1;
        }
    }

    public int resample(byte[] srcData, int srcSize, byte[] dstData, int dstSize) {
        if (pid < 0)
            return 0;
        else
            return n_Resample(pid, srcData, srcSize, dstData, dstSize);
    }

    private native int n_InitResampler(int channelNumber, int srcSampleRate, int dstChannelNumber, int dstSampleRate);
    private native void n_DestroyResampler(int pid);
    private native int n_Resample(int pid, byte[] srcData, int srcSize, byte[] dstData, int dstSize);

    static {
        try {
            System.loadLibrary("audiomixer");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.i("FlyAudioResampler", "loadLibrary failed: " + e.getMessage());
        }
    }
}

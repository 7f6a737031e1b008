/*
 * Turns one encoded H.264 key frame into a still image on request. takePicture raises a flag, and
 * the next putVideoFrame call while the flag is set copies that frame into keyFrame and wakes the
 * thread started by start. run takes the frame under frameLock and decodes it outside the lock
 * with a fresh decoder. deliver then repacks the decoded YUV as NV21 for the snapshot listener.
 * stop clears captureRunning and wakes the thread, which exits after its current wait or decode.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Snapshots from the encoded stream: after takePicture, the next key frame handed in (with its
 * SPS/PPS in front) is decoded on the capture thread and given to the listener as an NV21 image.
 */
public class AvcDecoderCapture implements Runnable {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.AvcDecoderCapture";

    /**
     * Guards keyFrame and carries the wake-ups between putVideoFrame, stop and run.
     */
    private final Object frameLock = new Object();
    private IFlySnapshotListener snapshotListener = null;
    private int width = 0;
    private int height = 0;
    private volatile boolean captureRunning = false;
    private volatile boolean pictureRequested = false;
    /**
     * Holds at most one pending frame; a later requested frame replaces one that run has not yet
     * taken.
     */
    private byte[] keyFrame = null;

    public void initCapture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSnapshotListener(IFlySnapshotListener listener) {
        snapshotListener = listener;
    }

    public boolean start() {
        // A second start while running launches no second thread.
        if (!captureRunning) {
            captureRunning = true;
            new Thread(this).start();
        }
        return true;
    }

    public void stop() {
        captureRunning = false;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    public boolean isCaptureRunning() {
        return captureRunning;
    }

    public void takePicture() {
        pictureRequested = true;
    }

    /** Key frames only; kept when a picture is wanted. */
    public void putVideoFrame(byte[] data, int length) {
        if (pictureRequested) {
            synchronized (frameLock) {
                // Copied so the stored frame no longer depends on the caller's array after return;
                // only the first length bytes are kept.
                keyFrame = Arrays.copyOf(data, length);
                // Cleared together with the store, so one takePicture yields one snapshot.
                pictureRequested = false;
                frameLock.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        while (captureRunning) {
            byte[] frame;
            synchronized (frameLock) {
                if (keyFrame == null) {
                    try {
                        // The 500 ms timeout lets the loop check captureRunning again even without
                        // a notify.
                        frameLock.wait(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                frame = keyFrame;
                // Taken and cleared under the lock, then decoded outside it, so putVideoFrame
                // never blocks on a decode.
                keyFrame = null;
            }
            try {
                decode(frame);
            } catch (Exception e) {
                Log.e(TAG, "Decode snapshot failed: " + e.getMessage());
            }
        }
        captureRunning = false;
    }

    private void decode(byte[] frame) throws Exception {
        // A new decoder per snapshot, created and released within this call.
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), null, null, 0);
            codec.start();
            // Waits up to 100 ms for an input buffer; on timeout the finally block still stops and
            // releases the codec.
            int in = codec.dequeueInputBuffer(100000);
            if (in < 0) {
                return;
            }
            codec.getInputBuffers()[in].clear();
            codec.getInputBuffers()[in].put(frame);
            // The single frame goes in with end of stream and time 0, so the decoder flushes it
            // out without waiting for more input.
            codec.queueInputBuffer(in, 0, frame.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaFormat format = codec.getOutputFormat();
            // At most 50 polls of 20 ms, about 1 s, ending early if stop is called.
            for (int tries = 0; tries < 50 && captureRunning; tries++) {
                int out = codec.dequeueOutputBuffer(info, 20000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The updated format carries the stride, slice height and crop that deliver
                    // reads.
                    format = codec.getOutputFormat();
                } else if (out >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffers()[out];
                        buffer.position(info.offset);
                        byte[] data = new byte[info.size];
                        buffer.get(data);
                        deliver(data, format);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // Only the first output buffer is used.
                    return;
                }
            }
        } finally {
            codec.stop();
            codec.release();
        }
    }

    /** The decoder's planar or semi-planar output as an NV21 image of its visible size. */
    private void deliver(byte[] data, MediaFormat format) {
        // Missing keys fall back to the configured size: for 640x480 with no extra keys this gives
        // stride 640, slice height 480 and crop 639 and 479, so w=640, h=480 and nv21 holds 460800
        // bytes.
        int stride = getInteger(format, "stride", width);
        int sliceHeight = getInteger(format, "slice-height", height);
        int cropRight = getInteger(format, "crop-right", width - 1);
        int cropBottom = getInteger(format, "crop-bottom", height - 1);
        boolean planar = getInteger(format, MediaFormat.KEY_COLOR_FORMAT, 0) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int w = cropRight + 1;
        int h = cropBottom + 1;
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma rows are copied one at a time, dropping any stride padding beyond w.
        for (int row = 0; row < h; row++) {
            System.arraycopy(data, row * stride, nv21, row * w, w);
        }
        // Chroma starts after stride times sliceHeight bytes, which is 307200 in the 640x480
        // example.
        int uvStart = stride * sliceHeight;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                // NV21 chroma follows the w*h luma bytes as rows of w bytes holding V-then-U
                // pairs.
                int i = w * h + row * w + col * 2;
                if (planar) {
                    // Planar input has U at uvStart and V a quarter plane later (384000 in the
                    // example), each chroma row being stride/2 wide.
                    nv21[i] = data[uvStart + uvStart / 4 + row * (stride / 2) + col];
                    nv21[i + 1] = data[uvStart + row * (stride / 2) + col];
                } else {
                    // Semi-planar input is read as interleaved pairs and written second byte
                    // first, turning a U-V ordered plane into V-U.
                    nv21[i] = data[uvStart + row * stride + col * 2 + 1];
                    nv21[i + 1] = data[uvStart + row * stride + col * 2];
                }
            }
        }
        if (snapshotListener != null) {
            snapshotListener.onImageArrived(new YuvImage(nv21, ImageFormat.NV21, w, h, null), 0, cropRight, cropBottom);
        }
    }

    /**
     * Returns fallback when the format is null or lacks the key.
     */
    private static int getInteger(MediaFormat format, String key, int fallback) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : fallback;
    }
}

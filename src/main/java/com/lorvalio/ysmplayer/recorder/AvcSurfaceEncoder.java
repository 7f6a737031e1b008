/*
 * Records the camera preview as H.264 through a MediaCodec input surface. start configures a
 * surface-input encoder and runs drain on a new thread with that codec and surface. encodeFrame,
 * on the preview's GL thread, builds on first use an EGL context shared with sharedContext and a
 * window surface on the codec's input, draws with a CameraSurfaceRender and stamps the frame time.
 * drain turns the output format into SPS/PPS for the listener and forwards each encoded frame.
 * stop only clears the flag; the drain thread then frees codec and surface, and the next
 * encodeFrame frees the EGL objects.
 */
package com.lorvalio.ysmplayer.recorder;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 encoder fed from the camera texture: encodeFrame, called on the preview's GL thread, draws
 * the shared camera texture (with the mask) into the encoder's input surface in a context shared
 * with the preview. A drain thread hands the parameter sets and the frames (key frames with the
 * SPS/PPS in front, times in ms from the start timestamp) to the frame listener.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AvcSurfaceEncoder implements Runnable {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.AvcSurfaceEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private MediaCodec mediaCodec = null;
    private Surface inputSurface = null;
    private EncodedFrameListener frameListener = null;
    private Bitmap maskBitmap = null;
    private int width = 640;
    private int height = 480;
    private int frameRate = 15;
    private int bitrate = 800000;
    /**
     * Read by the GL thread and the drain thread; stop clears it, and each side reacts on its next
     * pass.
     */
    private volatile boolean encoderRunning = false;
    /**
     * Zero or less means unset; encodeFrame then takes the first frame's wall clock time.
     */
    private volatile long startTimestamp = -1;
    /**
     * SPS then PPS as the codec gave them, with start codes kept, prepended to each key frame;
     * empty until the first format change.
     */
    private byte[] spsAndPps = new byte[0];

    private SurfaceTexture surfaceTexture = null;
    private int[] textureIds = null;
    private EGLContext sharedContext = null;
    private EGLDisplay eglDisplay = null;
    private EGLContext eglContext = null;
    private EGLSurface eglSurface = null;
    /**
     * The input surface that eglSurface was made on, compared with inputSurface to detect a
     * restart.
     */
    private Surface eglInputSurface = null;
    private CameraSurfaceRender render = null;

    /** Whether the device has an H.264 encoder. */
    public boolean setupEncoder() {
        // Only looks for any encoder listing the AVC type; no codec is created here.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    Log.i(TAG, "Found " + info.getName() + " supporting " + MIME_TYPE);
                    return true;
                }
            }
        }
        Log.e(TAG, "codecInfo not found for: " + MIME_TYPE);
        return false;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
        // A live render gets the new mask at its next draw; otherwise setupEgl passes maskBitmap
        // in.
        if (render != null) {
            render.resetMaskBitmap(bitmap);
        }
    }

    public void setFrameListener(EncodedFrameListener listener) {
        frameListener = listener;
    }

    public void setEncoderParam(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.frameRate = fps;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isEncoderRunning() {
        return encoderRunning;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture, int[] textureIds, EGLContext sharedContext) {
        this.surfaceTexture = surfaceTexture;
        this.textureIds = textureIds;
        this.sharedContext = sharedContext;
    }

    /** Wall clock time (ms) frame times count from; the first frame's time when never set. */
    public void setStartTimestamp(long timestamp) {
        startTimestamp = timestamp;
    }

    public boolean start() {
        if (encoderRunning) {
            return true;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // A key frame about every 2 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            inputSurface = mediaCodec.createInputSurface();
            mediaCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "Config MediaCodec failed: " + e.getMessage());
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
            return false;
        }
        // Cleared so this run's key frames are never prefixed with an earlier run's parameter
        // sets.
        spsAndPps = new byte[0];
        encoderRunning = true;
        // The drain thread gets this run's codec and surface as its own references, so a later
        // start that replaces the fields does not change what it drains or releases.
        final MediaCodec codec = mediaCodec;
        final Surface surface = inputSurface;
        new Thread(new Runnable() {
            @Override
            public void run() {
                drain(codec, surface);
            }
        }).start();
        return true;
    }

    /** The drain thread releases the codec; the GL objects go at the next encodeFrame. */
    public void stop() {
        // The drain loop notices this within one 10 ms dequeue timeout.
        encoderRunning = false;
        // Reset so the next run's times count from its own first frame unless set again.
        startTimestamp = -1;
    }

    /** Must run on the GL thread whose context the camera texture belongs to. */
    public void encodeFrame() {
        if (!encoderRunning) {
            // After stop, the GL objects are freed here, on the GL thread that made them.
            releaseEgl();
            return;
        }
        // Without a camera texture there is nothing to draw.
        if (surfaceTexture == null) {
            return;
        }
        // An EGL surface built on an earlier run's input surface is dropped and rebuilt on the
        // current one.
        if (eglSurface != null && eglInputSurface != inputSurface) {
            releaseEgl();
        }
        // The preview's display, context and surfaces are saved so they can be made current again
        // after drawing.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext previousContext = EGL14.eglGetCurrentContext();
        EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (eglSurface == null && !setupEgl(display)) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        render.drawFrame(surfaceTexture);
        long now = System.currentTimeMillis();
        if (startTimestamp <= 0) {
            startTimestamp = now;
        }
        // Frame time in nanoseconds from the start timestamp: a frame 1500 ms after start gets
        // 1,500,000,000, which drain later reports as 1500 ms.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, (now - startTimestamp) * 1000000L);
        // Swapping submits the drawn frame to the encoder's input surface.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        // Restores the preview's bindings so its own drawing continues on its surface.
        EGL14.eglMakeCurrent(display, previousDraw, previousRead, previousContext);
    }

    private boolean setupEgl(EGLDisplay display) {
        // 8-bit RGB, ES 2 renderable, plus EGL_RECORDABLE_ANDROID so the config suits an encoder
        // input surface.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            Log.e(TAG, "No recordable EGL config");
            return false;
        }
        eglDisplay = display;
        // Sharing with sharedContext makes the camera texture ids from setSurfaceTexture usable in
        // this context.
        eglContext = EGL14.eglCreateContext(display, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglInputSurface = inputSurface;
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], eglInputSurface, new int[]{EGL14.EGL_NONE}, 0);
        EGLContext previousContext = EGL14.eglGetCurrentContext();
        EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        // The render's program must be built with this context current, so the preview's bindings
        // are saved before and restored after.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        render = new CameraSurfaceRender();
        // Passing textureIds makes the render draw the shared textures instead of creating its
        // own.
        render.setup(textureIds, maskBitmap, width, height);
        EGL14.eglMakeCurrent(display, previousDraw, previousRead, previousContext);
        return true;
    }

    private void releaseEgl() {
        // eglSurface also marks whether EGL objects exist; the render is dropped too, since its
        // program was built in the destroyed context.
        if (eglSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglSurface = null;
            eglContext = null;
            render = null;
        }
    }

    @Override
    public void run() {
        // Drains whatever codec and surface the fields hold at the time of the call.
        drain(mediaCodec, inputSurface);
    }

    private void drain(MediaCodec mediaCodec, Surface inputSurface) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            // Ends on stop, or when a newer start has put another codec in mediaCodec.
            while (encoderRunning && this.mediaCodec == mediaCodec) {
                // The 10 ms timeout limits how long a stop goes unnoticed.
                int index = mediaCodec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = mediaCodec.getOutputFormat();
                    // For AVC, csd-0 holds the SPS and csd-1 the PPS; bytes turns a null buffer
                    // into an empty array.
                    byte[] sps = bytes(format.getByteBuffer("csd-0"));
                    byte[] pps = bytes(format.getByteBuffer("csd-1"));
                    spsAndPps = new byte[sps.length + pps.length];
                    System.arraycopy(sps, 0, spsAndPps, 0, sps.length);
                    System.arraycopy(pps, 0, spsAndPps, sps.length, pps.length);
                    // The listener gets both without their start codes; frameListener must be set
                    // before start because it is called without a null check.
                    frameListener.avcParametersSetsEstablished(stripStartCode(sps), stripStartCode(pps));
                } else if (index >= 0) {
                    // Config buffers are skipped because their content already came through the
                    // format change; skipped and empty buffers are still released.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        ByteBuffer output = mediaCodec.getOutputBuffers()[index];
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        // Example: with 20 bytes of parameter sets and a 5000-byte key frame, the
                        // listener gets 5020 bytes, parameter sets first.
                        int prefix = key ? spsAndPps.length : 0;
                        byte[] frame = new byte[prefix + info.size];
                        System.arraycopy(spsAndPps, 0, frame, 0, prefix);
                        output.get(frame, prefix, info.size);
                        frameListener.frameReceived(frame, frame.length, info.presentationTimeUs / 1000, key);
                    }
                    mediaCodec.releaseOutputBuffer(index, false);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "drain: " + e.getMessage());
            // Only the current run reports an error and clears the flag; an old thread replaced by
            // a restart stays silent.
            if (encoderRunning && this.mediaCodec == mediaCodec) {
                encoderRunning = false;
                frameListener.encodeError(-1);
            }
        }
        try {
            mediaCodec.stop();
        } catch (Exception e) {
            Log.w(TAG, "stop: " + e.getMessage());
        }
        mediaCodec.release();
        // Nulls the field only when no newer start has replaced it.
        if (this.mediaCodec == mediaCodec) {
            this.mediaCodec = null;
        }
        // The surface captured for this run is released along with its codec.
        inputSurface.release();
        Log.i(TAG, "Surface encoder thread exit.");
    }

    private static byte[] bytes(ByteBuffer buffer) {
        if (buffer == null) {
            return new byte[0];
        }
        byte[] data = new byte[buffer.remaining()];
        // Reads through a duplicate so the format's buffer keeps its position.
        buffer.duplicate().get(data);
        return data;
    }

    /**
     * Examples: 00 00 00 01 X... and 00 00 01 X... both return the bytes from X on; input with
     * fewer than two leading zeros, or no 1 after them, comes back whole.
     */
    private static byte[] stripStartCode(byte[] nal) {
        int start = 0;
        while (start < nal.length && nal[start] == 0) {
            start++;
        }
        if (start < nal.length && nal[start] == 1 && start >= 2) {
            start++;
        } else {
            start = 0;
        }
        byte[] out = new byte[nal.length - start];
        System.arraycopy(nal, start, out, 0, out.length);
        return out;
    }
}

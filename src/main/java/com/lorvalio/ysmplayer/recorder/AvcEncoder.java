/*
 * Encodes raw YUV frames to H.264 with Android MediaCodec and, unless set to encoder-only, passes
 * the compressed frames to a native file writer. initWriter picks an AVC encoder, a color format,
 * a UV swap flag and device-specific padding. open configures and starts the codec and launches a
 * thread that runs the output drain loop in run, and the offer methods queue raw frames as input;
 * close stops both. Input and output wait until videoStartTimestamp is non-negative, which the
 * caller sets with updateStartTimestamp or setStartTimestamp, and presentation times are measured
 * from it. Encoded frames go to frameListener, which is this object by default, so frameReceived
 * forwards them to the native writer.
 */
package com.lorvalio.ysmplayer.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AvcEncoder implements EncodedFrameListener, Runnable {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.AvcEncoder";

    /**
     * Receives every encoded frame and the SPS/PPS pair from the drain thread. It defaults to this
     * object, whose frameReceived writes to the native file; setFrameListener replaces it, and
     * then this object's own frameReceived is no longer called.
     */
    private EncodedFrameListener frameListener = this;

    private MediaCodec mediaCodec = null;
    /**
     * Lock shared by the drain loop in run and by close, so the codec is not stopped and released
     * while run is dequeuing output from it.
     */
    private Object mediaCodecSyncObj = new Object();
    private String mimeType =  "video/avc";
    private String encoderName = null;
    private int testMode = 0;
    private int testColorFormat = 0;
    /**
     * Static, so it holds the name chosen by whichever instance last ran initWriter, and
     * getEncoderName reports that name.
     */
    public static String lastUsedEncoderName = null;
    /**
     * The codec config buffer exactly as the encoder emitted it, start codes included. It is
     * prepended to key frames in run, and open resets it to empty so a previous session's config
     * is never reused.
     */
    private byte[] spsAndpps = new byte[0];
    /**
     * Output frame buffer reused across frames. It grows only when a frame plus the config is
     * larger, so it can be longer than the frame, and frameReceived gets the valid length
     * separately.
     */
    byte[] outData = null;
    private boolean encoderOnly = false;

    private boolean fileOpened = false;
    private int uvPaddingSizePerLine = 0;
    private byte[] uvPaddingPerLine = null;
    private int yuvPaddingSizeTotal = 0;
    private int uvPlanePaddingSize = 0;
    private byte[] uvPlanePadding = null;
    /**
     * Session start time in wall-clock milliseconds; negative means not started. While it is
     * negative, run idles and every offer method drops its frame.
     */
    private long videoStartTimestamp = -1;

    private int outputWidth = 0;
    private int outputHeight = 0;
    private int stride = 0;
    private int sliceHeight = 0;
    private int frameRate = 0;
    private int keyframeInterval = 2;
    private int bitrate = 800000;
    /**
     * Id from n_CreateVideoFileWriter used by all native calls; -1 when no writer exists or after
     * destroyWriter.
     */
    private int writerId = -1;
    private int colorFormat = 0;
    private boolean swapUVPlane = false;

    private BufferedOutputStream outputStream;

    /**
     * Must run before open. It selects the encoder and color format and then calls setEncoderSize,
     * which computes padding and, when a native writer is wanted, creates it and passes it the
     * size, frame rate and key frame interval. It returns false if no AVC encoder, capabilities or
     * usable color format is found, or if the native writer cannot be created.
     */
    public boolean initWriter(int w, int h, int fr, boolean encoderOnly) {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // Stops at the first encoder that lists video/avc, because the loop condition ends once
        // codecInfo is set.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean found = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(mimeType)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                continue;
            codecInfo = info;
        }

        if (codecInfo == null) {
            Log.e(TAG, "codecInfo not found for: " + mimeType);
            return false;
        }
        encoderName = codecInfo.getName();
        lastUsedEncoderName = encoderName;
        Log.i(TAG, "Found " + encoderName + " supporting " + mimeType + " encode " + codecInfo.isEncoder());

        // Find a color profile that the codec supports
        colorFormat = 0;
        boolean foundSemiPlanar = false, foundPlanar = false;
        MediaCodecInfo.CodecCapabilities capabilities;
        try {
            capabilities = codecInfo.getCapabilitiesForType(mimeType);
        } catch (Exception e) {
            Log.e(TAG, "Encoder " + encoderName + " getCapabilitiesForType " + mimeType + " failed!");
            return false;
        }
        if (capabilities == null || capabilities.colorFormats == null) {
            Log.e(TAG, "Encoder " + encoderName + " getCapabilitiesForType " + mimeType + " return null!");
            return false;
        }
        // colorFormat stays 0 for the whole scan, so every listed format is visited and only the
        // two found flags are recorded; the choice is made after the loop.
        for (int i = 0; i < capabilities.colorFormats.length && colorFormat == 0; i++) {
            int format = capabilities.colorFormats[i];
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    Log.i(TAG, "Found supported color format: " + format);
                    foundPlanar = true;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    Log.i(TAG, "Found supported color format: " + format);
                    foundSemiPlanar = true;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    Log.i(TAG, "Found other supported color format: " + format);
                    break;

                default:
                    Log.i(TAG, "Skipping unsupported color format: " + format);
                    break;
            }
        }

        // Planar is used when a name contains OMX.BRCM or OMX.rk and planar is offered. Otherwise
        // semi-planar wins when offered, with planar as the last fallback. An encoder offering
        // only packed formats leaves colorFormat at 0 and fails below.
        if (foundPlanar && (encoderName.contains("OMX.BRCM") || encoderName.contains("OMX.rk"))) {
            // Broadcom and Rockchip encoders prefer planar input
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        } else if (foundSemiPlanar) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else if (foundPlanar) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }
        this.encoderOnly = encoderOnly;

        // A positive test format overrides the detected one, so setTestColorFormat only has an
        // effect when called before initWriter.
        if (testColorFormat > 0) {
            colorFormat = testColorFormat;
        }
        if (colorFormat == 0) {
            Log.w(TAG, "Expected color format is not supported!");
            return false;
        }

        // This class never swaps planes itself. It only reports the result through
        // needSwapUVPlaneOfNV12Format, and callers are expected to reorder the chroma bytes before
        // offering frames.
        swapUVPlane = false;
        // Names containing OMX.k3 always swap. The other listed encoders swap only when the chosen
        // format is semi-planar or YCbYCr, and OMX.SEC only below SDK 18.
        if (encoderName.contains("OMX.k3")) {
            Log.w(TAG, "Swap UV plane!");
            swapUVPlane = true;
        } else if (((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) ||
                (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr)) &&
                ((encoderName.contains("OMX.SEC") && Build.VERSION.SDK_INT < 18) ||
                (encoderName.contains("OMX.allwinner.")) ||
                (encoderName.contains("OMX.amlogic")))) {
            Log.w(TAG, "Swap UV plane!");
            swapUVPlane = true;
        }

        // In encoder-only mode no native writer is created, writerId stays -1, and every later
        // native call is skipped.
        if (encoderOnly == false) {
            writerId = n_CreateVideoFileWriter();
            if (writerId < 0) {
                Log.e(TAG, "n_CreateVideoFileWriter return: " + writerId);
                return false;
            }
            Log.i(TAG, "n_CreateVideoFileWriter return: " + writerId);
        }

        setEncoderSize(w, h, fr);
        Log.i(TAG, "Using color format " + colorFormat);
        return true;
    }

    public boolean needSwapUVPlaneOfNV12Format() {
        return swapUVPlane;
    }

    public static String getEncoderName() {
        return lastUsedEncoderName;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    public byte[] getSpsAndPps() {
        return spsAndpps;
    }

    /**
     * Mode 0 chooses padding from the encoder name, 1 forces per-line chroma padding, and 2 forces
     * padding after the Y plane; both forced modes apply only below SDK 18. Any other value means
     * no padding. Before initWriter, calculatePadding returns early, and the mode is applied when
     * initWriter calls setEncoderSize.
     */
    public void setTestMode(int mode) {
        testMode = mode;
        calculatePadding();
    }

    public void setTestColorFormat(int format) {
        testColorFormat = format;
    }

    /**
     * Recomputes padding for the new size. Changing the size after open does not reconfigure a
     * running codec; the new values only take effect at the next open.
     */
    public void setEncoderSize(int w, int h, int fr) {
        outputWidth = w;
        outputHeight = h;
        stride = w;
        sliceHeight = h;
        frameRate = fr;
        calculatePadding();
        if (encoderOnly == false) {
            n_SetCodecInfo(writerId, outputWidth, outputHeight, frameRate, keyframeInterval);
        }
    }

    public void setBitrate(int br) {
        bitrate = br;
    }

    public int getVideoFps() {
        // Returns -1 in encoder-only mode, where no native writer exists.
        return encoderOnly ? -1 : n_GetFps(writerId);
    }

    public void destroyWriter() {
        if (encoderOnly == false) {
            n_DestroyWriter(writerId);
            writerId = -1;
        }
    }

    /**
     * Backdates the start so the first frame's timestamp already includes the latency. With
     * latencyMs 200, a frame offered right away gets pts 200 ms, queued as 200000 µs.
     */
    public void updateStartTimestamp(long latencyMs) {
        videoStartTimestamp = System.currentTimeMillis() - latencyMs;
    }

    public void setStartTimestamp(long val) {
        videoStartTimestamp = val;
    }

    /**
     * Sets the sizes that the offer methods and open use for padding. Results depend on the SDK
     * level, the encoder name, testMode and outputWidth and outputHeight, so it reruns whenever
     * the mode or the size changes.
     */
    private void calculatePadding() {
        if (encoderName == null) {
            return;
        }

        // Check whether special padding required for this device
        Log.i(TAG, "testMode: " + testMode);
        if ((Build.VERSION.SDK_INT < 18 &&
                (((encoderName.contains("OMX.MTK") && testMode == 0) || testMode == 1)))) {
            // Each chroma row gets half of the width's remainder modulo 32. For width 360, 360 %
            // 32 = 8, so 4 bytes per chroma row; with height 640 the total is 4 * 640 = 2560,
            // because U and V each have 320 rows.
            uvPaddingSizePerLine = outputWidth % 32 / 2;
            if (uvPaddingSizePerLine > 0) {
                uvPaddingPerLine = new byte[uvPaddingSizePerLine];
                Arrays.fill(uvPaddingPerLine, (byte) 0);
            } else
                uvPaddingPerLine = null;
            uvPlanePaddingSize = 0;
            yuvPaddingSizeTotal = uvPaddingSizePerLine * outputHeight;
        } else if (Build.VERSION.SDK_INT < 18 &&
                (((encoderName.contains("OMX.qcom.") && testMode == 0) || testMode == 2))) {
            // The Y plane is padded so the chroma data starts on a 2048-byte boundary. Example:
            // 640x480 = 307200, and 307200 % 2048 = 0, so this gives 0 bytes of padding.
            uvPlanePaddingSize = (2048 - ((outputWidth * outputHeight) % 2048)) % 2048;
            // A second example: 176x144 = 25344, 25344 % 2048 = 768, so 1280 zero bytes go between
            // Y and chroma.
            uvPlanePadding = new byte[uvPlanePaddingSize];
            yuvPaddingSizeTotal = uvPlanePaddingSize;
        } else {
            uvPlanePaddingSize = 0;
            uvPaddingSizePerLine = 0;
            yuvPaddingSizeTotal = 0;
            uvPaddingPerLine = null;
        }
    }

    /**
     * Requires initWriter first; it fails if the session is already open or the native file cannot
     * be opened. On success the drain thread is running, but no frames are accepted until a start
     * timestamp is set.
     */
    public boolean open(String outputPath) {
        if (fileOpened) {
            Log.e(TAG, "Open already opened: " + outputPath);
            return false;
        }

        // The native file is opened before the codec, and fileOpened is set before codec setup. If
        // configuration then fails, fileOpened is cleared and the native file is closed again.
        if (encoderOnly == false && n_OpenFile(writerId, outputPath) < 0) {
            Log.e(TAG, "Open file failed: " + outputPath);
            return false;
        }
        fileOpened = true;
        spsAndpps = new byte[0];

        try {
            mediaCodec =  MediaCodec.createEncoderByType(mimeType);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, outputWidth, outputHeight);
            // 0 leaves the codec's own default. YCbYCr input takes 2 bytes per pixel; padded 4:2:0
            // takes 1.5 bytes per pixel plus padding. For 360x640 with 2560 padding bytes: 345600
            // + 2560 = 348160.
            int maxInputSize = 0;
            // Explicitly set max input size for 4:2:2 input or padded frames
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr) {
                maxInputSize = outputHeight * outputWidth *2 + yuvPaddingSizeTotal;
            } else if (yuvPaddingSizeTotal > 0) {
                maxInputSize = outputWidth * outputHeight * 3 / 2 + yuvPaddingSizeTotal;
            }
            if (maxInputSize > 0) {
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            }
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
            Log.w(TAG, String.format("Config MediaCodec:cf=%d size=%dx%d bps=%d padding=%d fps=%d",
                    colorFormat, outputWidth, outputHeight, bitrate, yuvPaddingSizeTotal, frameRate));
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (Exception e) {
            // Cleanup is in its own try, so a failing stop or release cannot skip the reset of
            // fileOpened and the native close below.
            try {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            Log.e(TAG, "Config MediaCodec failed: " + e.getMessage());
            fileOpened = false;
            if (encoderOnly == false) {
                n_CloseFile(writerId);
            }
            return false;
        }

        // Started only after the codec is running. The thread's loop ends once close clears
        // fileOpened.
        new Thread(this).start();
        Log.i(TAG, "Open file succ: " + outputPath);
        return true;
    }

    /**
     * Clearing fileOpened first makes the offer methods return early and ends the drain loop after
     * its current pass. The stop and release wait for mediaCodecSyncObj, so they never interleave
     * with a dequeue in run. The timestamp is reset so the next open again waits for a new start.
     */
    public void close() {
        if (fileOpened == false) {
            Log.e(TAG, "File not opened!");
            return;
        }
        fileOpened = false;

        try {
            synchronized (mediaCodecSyncObj){
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            }
            Log.i(TAG, "Close file succ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encoderOnly == false) {
            n_CloseFile(writerId);
        }

        videoStartTimestamp = -1;
    }

    public void setFrameListener(EncodedFrameListener listener) {
        frameListener = listener;
    }

    /**
     * The drain loop run on the thread started by open. Each pass takes mediaCodecSyncObj,
     * dequeues every ready output buffer without waiting, and sends config data or frames to
     * frameListener. It then sleeps 15 ms while still holding the lock, so close may wait up to
     * that long.
     */
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (fileOpened) {
            if (videoStartTimestamp < 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            synchronized (mediaCodecSyncObj){
                if (mediaCodec == null)
                    continue;
                try {
                    ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                    int outputBufferIndex;
                    // A timeout of 0 returns at once. Any negative index, including
                    // try-again-later and format or buffer change notices, ends the inner loop
                    // until the next pass.
                    for (outputBufferIndex=mediaCodec.dequeueOutputBuffer(info, 0); outputBufferIndex>=0; outputBufferIndex=mediaCodec.dequeueOutputBuffer(info, 0)) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                        int frameLength = info.size;

                        // Splits the config buffer on Annex B start codes, i.e. at least two zero
                        // bytes followed by 1. After each start code, the first byte with NAL type
                        // 7 selects the SPS buffer and type 8 the PPS buffer. Zero bytes are held
                        // back and written only when a non-zero byte follows, so start codes are
                        // left out and trailing zeros at the end are dropped. Example: 00 00 00 01
                        // 67 .. 00 00 00 01 68 .. gives an SPS starting with 67 and a PPS starting
                        // with 68.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            spsAndpps = new byte[frameLength];
                            outputBuffer.get(spsAndpps);
                            Log.i(TAG, "Got config bytes: " + spsAndpps.length + " " + Arrays.toString(spsAndpps));
                            int pos = 0;
                            int zeroCount = 0;
                            boolean ppsStarted = false;
                            ByteBuffer spsBuffer = ByteBuffer.allocate(frameLength);
                            ByteBuffer ppsBuffer = ByteBuffer.allocate(frameLength);
                            ByteBuffer copyBuffer = null;
                            while (pos < spsAndpps.length) {
                                if (spsAndpps[pos] == 0) {
                                    zeroCount++;
                                } else if (spsAndpps[pos] == 1 && zeroCount >= 2) {
                                    ppsStarted = true;
                                    copyBuffer = null;
                                    zeroCount = 0;
                                } else {
                                    if (ppsStarted && zeroCount > 0 && copyBuffer != null) {
                                        for (int i = zeroCount; i > 0; --i) {
                                            copyBuffer.put(spsAndpps[pos - i]);
                                        }
                                    }
                                    zeroCount = 0;
                                    // Only the first byte after a start code is tested as a NAL
                                    // header. A NAL that is neither type 7 nor 8 leaves copyBuffer
                                    // null, so its bytes are skipped until the next start code.
                                    if (ppsStarted && copyBuffer == null) {
                                        if ((spsAndpps[pos] & 0x1f) == 7) {
                                            copyBuffer = spsBuffer;
                                        } else if ((spsAndpps[pos] & 0x1f) == 8) {
                                            copyBuffer = ppsBuffer;
                                        }
                                    }
                                    if (ppsStarted && copyBuffer != null) {
                                        copyBuffer.put(spsAndpps[pos]);
                                    }
                                }
                                ++pos;
                            }
                            // flip sets the limit to the bytes written, so remaining() is the
                            // exact SPS or PPS length even though each buffer was sized for the
                            // whole config.
                            spsBuffer.flip();
                            ppsBuffer.flip();
                            byte[] sps = new byte[spsBuffer.remaining()];
                            byte[] pps = new byte[ppsBuffer.remaining()];
                            spsBuffer.get(sps);
                            ppsBuffer.get(pps);
                            frameListener.avcParametersSetsEstablished(sps, pps);
                        } else {
                            if (outData == null || outData.length < info.size + spsAndpps.length){
                                outData = new byte[info.size + spsAndpps.length];
                            }
                            // Reads the first 5 bytes to look at the byte after a four-byte start
                            // code. If its NAL type is 5 (an IDR slice), those 5 bytes move up and
                            // the stored config goes in front. Example: a 30-byte config and a
                            // 5000-byte frame give dataPos 35 and frameLength 5030, and the
                            // remaining 4995 bytes land from offset 35 on.
                            if (spsAndpps.length > 0) {
                                int dataPos = 0;
                                if (frameLength > 5) {
                                    outputBuffer.get(outData, 0, 5);
                                    dataPos = 5;

                                    if ((outData[4] & 0x1f) == 5) {
                                        // Need prepend sps/pps before this data
                                        System.arraycopy(outData, 0, outData, spsAndpps.length, 5);
                                        System.arraycopy(spsAndpps, 0, outData, 0, spsAndpps.length);
                                        dataPos += spsAndpps.length;
                                        frameLength += spsAndpps.length;
                                    }
                                }
                                outputBuffer.get(outData, dataPos, frameLength - dataPos);
                            } else {
                                outputBuffer.get(outData);
                            }
                            // Converts the presentation time from microseconds to milliseconds and
                            // passes the codec's key frame flag.
                            frameListener.frameReceived(outData, frameLength,
                                    info.presentationTimeUs / 1000,
                                    (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                        }
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    }

                    Thread.sleep(15);
                } catch (Throwable e) {
                    e.printStackTrace();
                    frameListener.encodeError(-1);
                }
            }
        }
    }

    /**
     * Takes a planar frame as three separate planes. It waits for no input buffer: when none is
     * free the frame is dropped. Errors such as data that exceeds the buffer are only printed, and
     * that frame is lost.
     */
    public synchronized void offerEncoder(byte[] data, byte[] dataU, byte[] dataV) {
        if (fileOpened == false)
            return;
        if (videoStartTimestamp < 0)
            return;
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // insert Y
                inputBuffer.put(data);
                // insert YUV padding
                if (uvPlanePaddingSize > 0)
                    inputBuffer.put(uvPlanePadding);
                // With per-line padding, each chroma row of width/2 bytes is followed by
                // uvPaddingPerLine; for width 360 that is 180 data bytes plus 4 zeros per row,
                // first for all U rows and then for all V rows.
                if (uvPaddingSizePerLine > 0) {
                    int size = outputWidth / 2;
                    int lines = outputHeight / 2;
                    int srcPos = 0;
                    for (int i = 0; i < lines; i++) {
                        // insert U
                        inputBuffer.put(dataU, srcPos, size);
                        // insert U padding
                        inputBuffer.put(uvPaddingPerLine);
                        srcPos += size;
                    }
                    srcPos = 0;
                    for (int i = 0; i < lines; i++) {
                        // insert V
                        inputBuffer.put(dataV, srcPos, size);
                        // insert V padding
                        inputBuffer.put(uvPaddingPerLine);
                        srcPos += size;
                    }
                } else {
                    // insert U
                    inputBuffer.put(dataU);
                    // insert V
                    inputBuffer.put(dataV);
                }

                // pts is milliseconds since videoStartTimestamp, multiplied by 1000 because
                // queueInputBuffer takes microseconds.
                long pts = System.currentTimeMillis() - videoStartTimestamp;
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts * 1000, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole array as one frame with no padding added, so the caller must supply the
     * layout the codec expects; otherwise it drops and times frames like the other offer methods.
     */
    public synchronized void offerEncoderYUV420(byte[] yuv420) {
        if (fileOpened == false)
            return;
        if (videoStartTimestamp < 0)
            return;
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(yuv420);
                long pts = System.currentTimeMillis() - videoStartTimestamp;
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts * 1000, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a whole planar frame in one array: Y of width*height bytes, then U and V of
     * width*height/4 each. Bytes beyond width*height*3/2 are ignored.
     */
    public synchronized void offerEncoder(byte[] input) {
        if (fileOpened == false)
            return;
        if (videoStartTimestamp < 0)
            return;
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                if (uvPaddingSizePerLine > 0) {
                    // insert Y
                    inputBuffer.put(input, 0, outputWidth * outputHeight);
                    // insert YUV padding
                    if (uvPlanePaddingSize > 0)
                        inputBuffer.put(uvPlanePadding);
                    // After the U loop srcPos equals width*height/4, so adding yPos points at the
                    // V plane. For 360x640: Y is 230400 bytes, U starts at 230400, and V starts at
                    // 288000.
                    int yPos = outputWidth * outputHeight;
                    int size = outputWidth / 2;
                    int lines = outputHeight / 2;
                    int srcPos = 0;
                    for (int i = 0; i < lines; i++) {
                        // insert U
                        inputBuffer.put(input, srcPos + yPos, size);
                        // insert U padding
                        inputBuffer.put(uvPaddingPerLine);
                        srcPos += size;
                    }
                    srcPos += yPos;
                    for (int i = 0; i < lines; i++) {
                        // insert V
                        inputBuffer.put(input, srcPos, size);
                        // insert V padding
                        inputBuffer.put(uvPaddingPerLine);
                        srcPos += size;
                    }
                } else {
                    // Without per-line padding, any plane padding goes between Y and all
                    // width*height/2 chroma bytes, which are copied in one block whatever their
                    // order.
                    if (uvPlanePaddingSize > 0) {
                        // insert Y
                        inputBuffer.put(input, 0, outputWidth * outputHeight);
                        // insert YUV padding
                        inputBuffer.put(uvPlanePadding);
                        // insert UV
                        inputBuffer.put(input, outputWidth * outputHeight, outputWidth * outputHeight / 2);
                    } else {
                        inputBuffer.put(input, 0, outputWidth * outputHeight * 3 / 2);
                    }
                }

                long pts = System.currentTimeMillis() - videoStartTimestamp;
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts * 1000, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a whole 4:2:2 frame unchanged. open sized the input for this case as 2 bytes per
     * pixel when the color format is YCbYCr.
     */
    public void offerEncoderYuv422(byte[] input) {
        if (fileOpened == false)
            return;
        if (videoStartTimestamp < 0)
            return;
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(input);

                long pts = System.currentTimeMillis() - videoStartTimestamp;
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts * 1000, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default listener action: writes each encoded frame with its millisecond timestamp and key
     * frame flag to the native file, or does nothing in encoder-only mode.
     */
    @Override
    public void frameReceived(byte[] bytes, int length, long presentationTimeMs, boolean keyframe) {
        if (encoderOnly == false) {
            n_WriteCompressedVideoData(writerId, bytes, length, presentationTimeMs, keyframe);
        }
    }

    /**
     * The default listener only logs the SPS and PPS sizes; nothing else is done with them here.
     */
    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
    }

    /**
     * Logs the code in hex and decimal; run always passes -1.
     */
    @Override
    public void encodeError(int errCode) {
        Log.e(TAG, String.format("encodeError: 0x%x(%d)", errCode, errCode));
    }

    /**
     * Native writer calls, all keyed by the id returned here, which is negative on failure.
     * initWriter creates the writer, setEncoderSize passes codec info, open and close open and
     * close the file, frameReceived writes data, and destroyWriter frees it.
     */
    private native int n_CreateVideoFileWriter();
    private native void n_SetCodecInfo(int writerID, int width, int height, int fps, int iInterval);
    private native int n_OpenFile(int writerID, String path);
    private native void n_CloseFile(int writerID);
    private native int n_GetFps(int writerID);
    private native void n_WriteCompressedVideoData(int writerID, byte[] data, int size, long timestampMs, boolean isVideoKeyFrame);
    private native void n_DestroyWriter(int writerID);

    static {
        // A load failure is only logged. The class still loads, but the first native call will
        // then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("audiomixer");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.i(TAG, "loadLibrary failed: " + e.getMessage());
        }
    }
}

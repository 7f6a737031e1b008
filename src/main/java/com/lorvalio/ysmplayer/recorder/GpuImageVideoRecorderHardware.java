/*
 * Feeds RGBA pixel buffers and raw YUV frames into an AvcEncoder and relays its encoded output to
 * the data receiver, which is cast to its compressed-data interface. Starting preview also starts
 * encoding with no destination file, and stopping preview ends encoding first. onReadPixelData and
 * onReadYuvData drop frames until the receiver reports a video start time, then keep at most one
 * frame per timebase slot. processByteBuffer converts RGBA to I420 or NV12, as chosen by the
 * encoder's color format, before offering it to the encoder.
 */
package com.lorvalio.ysmplayer.recorder;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.YuvTools;

import java.nio.ByteBuffer;

public class GpuImageVideoRecorderHardware extends GpuImageVideoRecorder implements EncodedFrameListener {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware";
    private AvcEncoder mEncoder = null;
    private boolean mEncoderRunning = false;

    /**
     * Reused for every converted frame; updateTargetVideoSize grows it to fit the target size.
     */
    private byte[] mYuv = new byte[1280*720];
    private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
    private int encoderColorFormat = 0;

    public GpuImageVideoRecorderHardware(Handler handler, Activity activity, IFlyMediaDataReceiver dataReceiver, SurfaceView surfaceView) {
        super(handler, activity, dataReceiver, surfaceView);
        // The receiver must also implement IFlyMediaCompressedDataReceiver, or this cast throws
        // ClassCastException during construction.
        this.compressedDataReceiver = (IFlyMediaCompressedDataReceiver)dataReceiver;
    }


    @Override
    public boolean initVideoRecorder(int cameraId) {
        if (!super.initVideoRecorder(cameraId)) {
            return false;
        }

        mEncoder = new AvcEncoder();

        // The encoder rate is cameraMaxFps divided by 1000, so 30000 becomes 30.
        if (!mEncoder.initWriter(wantedVideoWidth, wantedVideoHeight, cameraMaxFps / 1000, true)) {
            Log.e(TAG, "initWriter failed!");
            return false;
        }

        // Read once here; processByteBuffer uses it on every frame to choose between I420 and NV12
        // output.
        encoderColorFormat = mEncoder.getColorFormat();
        mEncoder.setFrameListener(this);

        return true;
    }


    @Override
    public void destroyVideoRecorder() {
        // Stopping preview first also closes encoding, so the writer is destroyed only after the
        // parent is torn down.
        stopPreview();
        super.destroyVideoRecorder();
        mEncoder.destroyWriter();
    }


    @Override
    public void setCameraFps(int cameraMaxFps) {
        super.setCameraFps(cameraMaxFps);
        // Pushes the new rate to the encoder together with the current target size.
        setupEncoderParam();
    }

    @Override
    public void setTestMode(int testMode) {
        mEncoder.setTestMode(testMode);
    }

    @Override
    public void setBandwidth(int bandwidth) {
        mEncoder.setBitrate(bandwidth);
    }

    @Override
    protected void updateTargetVideoSize() {
        super.updateTargetVideoSize();

        // The buffer only ever grows. A 1280x720 target needs 3,686,400 bytes, more than the
        // initial 921,600, so a new array is allocated; a later, smaller target keeps the larger
        // array.
        if (mYuv.length < mTargetWidth * mTargetHeight * 4) {
            mYuv = new byte[mTargetWidth * mTargetHeight * 4];
        }

        setupEncoderParam();
    }

    private void setupEncoderParam() {
        Log.w(TAG, "Encoder target size: " + mTargetWidth + "x" + mTargetHeight);

        mEncoder.setEncoderSize(mTargetWidth, mTargetHeight, cameraMaxFps / 1000 );
    }

    public boolean startEncoding(String destFileName) {
        // Calling this again while running returns true without reopening.
        if (mEncoderRunning) {
            Log.w(TAG, "Encoder is running...");
            return true;
        }

        if (!mEncoder.open(destFileName)) {
            Log.e(TAG, "Open file failed: " + destFileName);
            return false;
        }

        mEncoderRunning = true;
        return true;
    }

    public void stopEncoding() {
        if (!mEncoderRunning) {
            return;
        }

        mEncoder.close();
        mEncoderRunning = false;
    }

    public void stopPreview() {
        if (!previewRunning) {
            return;
        }

        stopEncoding();
        super.stopPreview();
    }


    public boolean startPreview(int destCameraId) {
        if (previewRunning) {
            return true;
        }

        if (!super.startPreview(destCameraId)) {
            return false;
        }

        // Encoding always starts with a null destination; if it fails, the preview is undone so it
        // does not run without an encoder.
        if (startEncoding(null)) {
            return true;
        }

        stopPreview();
        Log.e(TAG, "startRecord failed!");
        return false;
    }


    @Override
    public void resume(long timestamp){
        if (!recorderPaused) {
            return;
        }

        super.resume(timestamp);
        // The encoder's start timestamp moves to the resume time once the parent has resumed.
        mEncoder.updateStartTimestamp(timestamp);
    }

    @Override
    protected void processByteBuffer(ByteBuffer data) {
        if (data == null) {
            return;
        }

        // Rotation is applied only when simulated rotation is on; otherwise it is 0.
        int currentScreenRotation = useSimulatedScreenRotation ? simulatedCameraRotation : 0;

        try {
            if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                YuvTools.RBGAtoYUVI420withRotation(data.array(), mSourceWidth, mSourceHeight, mYuv, currentScreenRotation, mirrorImage);
            } else {
                YuvTools.RBGAtoNV12withRotation(data.array(), mSourceWidth, mSourceHeight, mYuv, currentScreenRotation, mirrorImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The buffer goes back to the pool once conversion has copied it into mYuv. A conversion
        // exception is only printed, and mYuv is offered anyway.
        returnImageBuffer(data);
        mEncoder.offerEncoder(mYuv);
    }


    public void onReadPixelData(ByteBuffer byteBuffer, int pixelWidth, int pixelHeight, long timestamp) {
        // Every early exit returns the buffer to the pool so it can be reused.
        if (recorderPaused) {
            returnImageBuffer(byteBuffer);
            return;
        }

        if (dataReceiver == null || !dataReceiver.canReceiveData()) {
            returnImageBuffer(byteBuffer);
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        int currentFrameInTU = 0;

        // A negative firstFrameTime means no frame has been accepted yet. Frames are dropped until
        // getVideoStartTime is positive; the first accepted frame becomes slot 0 and sets the
        // encoder's start timestamp.
        if (firstFrameTime < 0) {
            // 先等待网络连接上，并初始化完毕
            long videoStartTime = dataReceiver.getVideoStartTime();
            if (videoStartTime <= 0) {
                returnImageBuffer(byteBuffer);
                return;
            }

            firstFrameTime = currentTimestamp;
            mEncoder.setStartTimestamp(videoStartTime);
        } else {
            // Slot is elapsed ms divided by timebase. With a timebase of 40, frames at 85 and 110
            // ms both fall in slot 2, so the second is dropped. A negative slot from the clock
            // going backwards is dropped too.
            currentFrameInTU = (int)((currentTimestamp - firstFrameTime) / timebase);
            if (currentFrameInTU == lastFrameInTU || currentFrameInTU < 0) {
                returnImageBuffer(byteBuffer);
                return;
            }

            lastFrameInTU = currentFrameInTU;
        }

        try {
            // If put is interrupted, the buffer is returned instead of being lost.
            mByteBufferPool.put(byteBuffer);
        } catch (InterruptedException e) {
            returnImageBuffer(byteBuffer);
            e.printStackTrace();
        }
    }


    /**
     * Same gating as onReadPixelData, but there is no buffer to return: the accepted array goes
     * straight to the encoder.
     */
    public void onReadYuvData(byte[] data, int width, int height) {
        if (recorderPaused) {
            return;
        }

        if (dataReceiver == null || !dataReceiver.canReceiveData()) {
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        int currentFrameInTU = 0;

        if (firstFrameTime < 0) {
            // 先等待网络连接上，并初始化完毕
            long videoStartTime = dataReceiver.getVideoStartTime();
            if (videoStartTime <= 0) {
                return;
            }

            firstFrameTime = currentTimestamp;
            mEncoder.setStartTimestamp(videoStartTime);
        } else {
            currentFrameInTU = (int)((currentTimestamp - firstFrameTime) / timebase);
            if (currentFrameInTU == lastFrameInTU || currentFrameInTU < 0) {
                return;
            }

            lastFrameInTU = currentFrameInTU;
        }

        mEncoder.offerEncoder(data);
    }


    public void frameReceived(byte[] frame, int size, long timestamp, boolean isKeyFrame) {
        // Negative timestamps are clamped to 0 before forwarding.
        timestamp = (timestamp < 0) ? 0 : timestamp;
        compressedDataReceiver.onRecvCompressedVideoData(frame, size, timestamp, isKeyFrame);
    }


    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        // Missing parameter sets become empty arrays, so the receiver gets a length of 0 instead
        // of null.
        if (sps == null) {
            sps = new byte[0];
        }

        if (pps == null) {
            pps = new byte[0];
        }

        Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
        compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
    }


    public void encodeError(int code) {
        // Only encoding stops; preview keeps running, and the status change is reported.
        stopEncoding();
        Log.e(TAG, String.format("encodeError: 0x%x(%d)", code,  code));
        notifyStatusChange(3, -10);
    }
}

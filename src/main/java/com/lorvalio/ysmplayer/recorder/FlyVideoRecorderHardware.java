/*
 * Turns camera preview frames into H.264 with a hardware encoder and hands the encoded output to a
 * compressed-data receiver. The base recorder calls processFrame with each NV21 frame. The frame
 * is converted into a reused buffer in the encoder's colour format and then offered to the
 * encoder. The encoder calls back into frameReceived, avcParametersSetsEstablished and
 * encodeError, which forward to the receiver or report status. initVideoRecorder must run before
 * startPreview, resume or any frame, since only init creates the encoder those paths use.
 */
package com.lorvalio.ysmplayer.recorder;

import android.media.MediaCodecInfo;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

/**
 * FlyVideoRecorder with a hardware H.264 encoder (AvcEncoder, encoder only): frames are converted
 * to the encoder's colour format, and the encoded frames and parameter sets go to the receiver,
 * which must be an IFlyMediaCompressedDataReceiver.
 */
public class FlyVideoRecorderHardware extends FlyVideoRecorder implements EncodedFrameListener {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware";

    private final IFlyMediaCompressedDataReceiver compressedDataReceiver;
    private AvcEncoder encoder = null;
    private boolean encoderRunning = false;
    private byte[] yuv = null;

    public FlyVideoRecorderHardware(Handler handler, IFlyMediaDataReceiver receiver, SurfaceView surfaceView) {
        super(handler, receiver, surfaceView);
        // The cast throws ClassCastException for a receiver that is not an
        // IFlyMediaCompressedDataReceiver, so the wrong receiver fails here at construction.
        compressedDataReceiver = (IFlyMediaCompressedDataReceiver) receiver;
    }

    @Override
    public boolean initVideoRecorder(int screenRotation) {
        // outputWidth, outputHeight and cameraFps are read only after the base call, and the
        // encoder is set up with those values.
        super.initVideoRecorder(screenRotation);
        encoder = new AvcEncoder();
        if (!encoder.initWriter(outputWidth, outputHeight, cameraFps, true)) {
            Log.e(TAG, "initWriter failed!");
            return false;
        }
        encoder.setFrameListener(this);
        // A bandwidth of 0 or less leaves the encoder's bitrate untouched.
        if (bandwidth > 0) {
            encoder.setBitrate(bandwidth);
        }
        return true;
    }

    @Override
    public void destroyVideoRecorder() {
        super.destroyVideoRecorder();
        if (encoder != null) {
            encoder.destroyWriter();
        }
    }

    @Override
    protected void updateOutputSize() {
        super.updateOutputSize();
        if (encoder != null) {
            // Before init the encoder is null, so size and fps changes made then reach the encoder
            // only through initWriter.
            encoder.setEncoderSize(outputWidth, outputHeight, cameraFps);
        }
    }

    @Override
    public void setCameraFps(int fps) {
        super.setCameraFps(fps);
        // Recomputing the output size is what passes the new fps on to the encoder, through
        // setEncoderSize.
        updateOutputSize();
    }

    @Override
    public void setBandwidth(int bandwidth) {
        super.setBandwidth(bandwidth);
        // A bandwidth set before init is still applied, by the bandwidth check in
        // initVideoRecorder.
        if (encoder != null) {
            encoder.setBitrate(bandwidth);
        }
    }

    @Override
    public void setTestMode(int mode) {
        super.setTestMode(mode);
        if (encoder != null) {
            encoder.setTestMode(mode);
        }
    }

    /** The encoder runs while the preview does, as in GpuImageVideoRecorderHardware. */
    @Override
    public boolean startPreview(int newCameraId) {
        if (previewRunning) {
            // A second start while running returns true and does not reopen the encoder.
            return true;
        }
        if (!super.startPreview(newCameraId)) {
            return false;
        }
        if (!encoderRunning) {
            if (!encoder.open(null)) {
                // If the encoder fails to open, the preview is stopped again, so the preview and
                // the encoder always run together.
                super.stopPreview();
                return false;
            }
            encoderRunning = true;
        }
        return true;
    }

    @Override
    public void stopPreview() {
        // encoderRunning makes a repeat stop, or a stop after a failed open, skip close.
        if (encoderRunning) {
            encoder.close();
            encoderRunning = false;
        }
        super.stopPreview();
    }

    @Override
    public void resume(long timestamp) {
        // The call is ignored unless paused, so the encoder's start timestamp moves only on a real
        // resume.
        if (recorderPaused) {
            super.resume(timestamp);
            encoder.updateStartTimestamp(timestamp);
        }
    }

    @Override
    protected void onFirstFrame() {
        // Encoded timestamps are measured from the receiver's video start time, which is set here
        // on the first frame.
        encoder.setStartTimestamp(dataReceiver.getVideoStartTime());
    }

    @Override
    protected void processFrame(byte[] nv21) {
        // 4:2:0 holds 1.5 bytes per pixel, so 640x480 needs 460800 bytes.
        int size = outputWidth * outputHeight * 3 / 2;
        // The buffer only ever grows; a smaller output size keeps the larger buffer.
        if (yuv == null || yuv.length < size) {
            yuv = new byte[size];
        }
        boolean planar = encoder.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        // The third argument asks for semi-planar output whenever the encoder's format is anything
        // other than planar YUV420.
        convertFrame(nv21, yuv, !planar);
        encoder.offerEncoder(yuv);
    }

    @Override
    public void frameReceived(byte[] data, int size, long timestamp, boolean isKeyFrame) {
        // Negative timestamps are clamped to 0 before they reach the receiver.
        compressedDataReceiver.onRecvCompressedVideoData(data, size, timestamp < 0 ? 0 : timestamp, isKeyFrame);
    }

    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
    }

    @Override
    public void encodeError(int errorCode) {
        Log.e(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
        notifyStatusChange(3, -10);
    }
}

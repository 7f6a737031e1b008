// Stand-in for NetEase NRTC's local video stream (SDK internals): plain, captures and sends nothing.
package com.netease.nrtc.video2.channel;

import android.view.SurfaceView;

import com.netease.nrtc.base.Ratio;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;

public class VideoEngineCore {
    public void attachSession(long recEngine) {
    }

    public void setCaptureEnabled(boolean on) {
    }

    public void setSendEnabled(boolean on) {
    }

    public void setLevel(int level) {
    }

    public void setMode(int mode) {
    }

    public void setVideoProfile(int profile) {
    }

    public void setRotation(int degrees) {
    }

    public void setMirror(boolean mirror) {
    }

    public void refreshPreview() {
    }

    public void setLocalUid(long uid) {
    }

    public void setCropRatio(Ratio ratio) {
    }

    public void setCropBeforeSend(boolean on) {
    }

    public void setLiveMode(boolean on) {
    }

    public void setFrameRate(int fps) {
    }

    public void setBitrate(int bitrate) {
    }

    public void setResolution(int width, int height) {
    }

    public void setPreviewDisplay(SurfaceView view) {
    }

    public void setupCanvas(RtcVideoCanvasConfig.Canvas canvas, boolean mirror, int scalingType) {
    }

    public void setFrameFilter(boolean on) {
    }

    public boolean isFrameFilterEnabled() {
        return false;
    }

    public void startCapture(boolean front, int width, int height, int fps) {
    }

    public void stopCapture() {
    }

    public boolean isCapturing() {
        return false;
    }

    public boolean isSending() {
        return false;
    }

    public boolean isHardwareEncoder() {
        return false;
    }

    public boolean isFrontCamera() {
        return false;
    }

    public int getCameraId() {
        return -1;
    }

    public int getVideoQuality() {
        return 0;
    }

    public void switchCamera() {
    }

    public boolean takeSnapshot() {
        return false;
    }

    public void requestKeyFrame() {
    }

    public void restartCodec(boolean encoder) {
    }

    public void dispose() {
    }
}

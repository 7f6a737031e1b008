/*
 * A holder that a video test fills. It keeps one CameraInfo per camera, encoder and decoder
 * descriptions, the AVC encoder name and details, colour formats, profile levels, and first-frame
 * sizes per camera id. CameraInfo is an inner, non-static class, so it is created through a
 * VideoInfo instance, for example info.new CameraInfo().
 */
package com.lorvalio.ysmplayer.test;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Video findings: each camera's capabilities, the AVC encoder, and the first frames of each camera.
 */
public class VideoInfo {
    /**
     * Kept in insertion order. addCameraInfo does not check cameraId, so a camera added twice
     * appears twice.
     */
    private List<CameraInfo> cameraInfos = new ArrayList<CameraInfo>();
    private String[] videoMediaEncoderInfo, videoMediaDecoderInfo;
    private String videoEncoderName, avcMediaCodecInfoByName, avcMediaCodecInfoByType;
    private int[] supportedColorFormats;
    private List<String> supportedProfileLevels;
    private Map<Integer, List<Integer>> cameraFirstThreeFrames = new HashMap<Integer, List<Integer>>();

    public void addCameraInfo(CameraInfo info) { cameraInfos.add(info); }
    public void setVideoMediaEncoderInfo(String[] info) { this.videoMediaEncoderInfo = info; }
    public void setVideoMediaDecoderInfo(String[] info) { this.videoMediaDecoderInfo = info; }
    public void setVideoEncoderName(String name) { this.videoEncoderName = name; }
    public void setAvcMediaCodecInfoByName(String info) { this.avcMediaCodecInfoByName = info; }
    public void setAvcMediaCodecInfoByType(String info) { this.avcMediaCodecInfoByType = info; }
    /**
     * Returns the stored array itself, so a change a caller makes to it shows here too.
     */
    public int[] getSupportedColorFormats() { return supportedColorFormats; }
    public void setSupportedColorFormats(int[] formats) { this.supportedColorFormats = formats; }
    public void setSupportedProfileLevels(List<String> levels) { this.supportedProfileLevels = levels; }
    /**
     * A second call for the same camera id replaces the earlier list.
     */
    public void setCameraFirstThreeFrames(int cameraId, List<Integer> frameSizes) { cameraFirstThreeFrames.put(cameraId, frameSizes); }

    /** One camera's capabilities. */
    public class CameraInfo {
        private int cameraId;
        private List<String> supportedEffects, focusModes, flashModes;
        private List<Integer> previewFormats;
        private List<Camera.Size> supportedResolutions;
        private Camera.Size bestFitResolution;
        private List<int[]> fpsRanges;

        public void setCameraId(int cameraId) { this.cameraId = cameraId; }
        public void setSupportedEffects(List<String> effects) { this.supportedEffects = effects; }
        public void setPreviewFormats(List<Integer> formats) { this.previewFormats = formats; }
        public void setSupportedResolutions(List<Camera.Size> sizes) { this.supportedResolutions = sizes; }
        public void setBestFitSesolution(Camera.Size size) { this.bestFitResolution = size; }
        public void setFpsRanges(List<int[]> ranges) { this.fpsRanges = ranges; }
        public void setFocusModes(List<String> modes) { this.focusModes = modes; }
        public void setFlashModes(List<String> modes) { this.flashModes = modes; }
    }
}

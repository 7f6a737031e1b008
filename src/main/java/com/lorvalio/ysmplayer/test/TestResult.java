/*
 * Collects the four info holders of a test run, plus one severity that can only rise.
 */
package com.lorvalio.ysmplayer.test;

/**
 * What a TestMain run found, with the worst severity of its tests (0 fine, 1 warning, 2 error).
 */
public class TestResult {
    private OsBuildInfo osBuildInfo;
    private SystemInfo systemInfo;
    private AudioInfo audioInfo;
    private VideoInfo videoInfo;
    /**
     * Starts at 0, so a run that never upgrades reports fine.
     */
    private int severity = 0;

    public void upgradeSeverity(int severity) {
        // Keeps the maximum, so the order of calls does not matter: upgrading to 2 and then to 1
        // leaves 2, and a lower or negative value never lowers it.
        this.severity = Math.max(this.severity, severity);
    }

    public int getSeverity() {
        return severity;
    }

    public OsBuildInfo getOsBuildInfo() {
        return osBuildInfo;
    }

    public void setOsBuildInfo(OsBuildInfo osBuildInfo) {
        this.osBuildInfo = osBuildInfo;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }
}

// Stand-in for NetEase NRTC's bitrate controller (SDK internals): plain, keeps empty settings.
package com.netease.nrtc.hardware.bitrate;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.RtcConfig;

public final class BitrateController {
    public interface BitrateListener {
        void onBitrateChanged(boolean all, boolean audio, boolean video);
    }

    private static final BitrateController instance = new BitrateController();
    private final BitrateConfig audio = new BitrateConfig();
    private final BitrateConfig video = new BitrateConfig();
    private int peerNetLevel;

    public static BitrateController getInstance() {
        return instance;
    }

    public void configure(Context context, RtcConfig.NetOptionalParam net, RtcConfig.AudioOptionalParam audio,
                          RtcConfig.VideoOptionalParam video) {
    }

    public void setListener(BitrateListener listener, boolean add) {
    }

    public void release() {
    }

    public BitrateConfig getAudioBitrate() {
        return audio;
    }

    public BitrateConfig getVideoBitrate() {
        return video;
    }

    public void setMaxVideoBitrate(int max) {
        video.max = max;
    }

    public void setAudioCodec(int codec, boolean highQuality) {
    }

    public void updatePeerNet(int level) {
        peerNetLevel = level;
    }

    public int getPeerNetLevel() {
        return peerNetLevel;
    }

    public int getVideoQuality() {
        return 0;
    }

    public int getNetType() {
        return 0;
    }

    public int getBandwidthThreshold() {
        return 0;
    }

    public int getPacketLossThreshold() {
        return 0;
    }

    public int getRateDownWeight() {
        return 0;
    }

    public int getRateUpWeight() {
        return 0;
    }

    public int getRttMaxThreshold() {
        return 0;
    }

    public int getRttMinThreshold() {
        return 0;
    }
}

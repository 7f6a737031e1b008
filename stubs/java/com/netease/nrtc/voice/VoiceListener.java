// Stand-in for NetEase NRTC's voice engine callback (SDK internals).
package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;

public interface VoiceListener {
    void sendAudio(byte[] data, int len, int channel);

    int onAudioFrameFilter(NRtcAudioFrame frame);

    void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume);

    void onAudioMixingEvent(int event);
}

// Stand-in for NetEase NRTC's voice channel settings (SDK internals).
package com.netease.nrtc.voice.audio;

import android.content.Context;

public final class VoiceChannelConfig {
    public int sampleRate = 16000, channels = 1, frameSize = 320, audioSource;
    public boolean useAec, useNs, sdkAec, sdkNs, useAgc;

    public VoiceChannelConfig(Context context) {
    }
}

// Stand-in for NetEase NRTC's voice receive statistics (SDK internals).
package com.netease.nrtc.sdk.common.statistics;

public final class VoiceStatRX {
    public int gap, out, freeze;
}

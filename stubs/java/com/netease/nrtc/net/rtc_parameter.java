// Stand-in for NetEase NRTC's negotiated call parameters (SDK internals).
package com.netease.nrtc.net;

public final class rtc_parameter {
    public int audio_parameter, video_parameter, video_resolution;
    public int my_protocal_version, other_protocal_version, other_screen_resolution, other_net_type;
}

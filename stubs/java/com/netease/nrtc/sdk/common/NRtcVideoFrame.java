// Stand-in for NetEase NRTC's video frame (SDK internals).
package com.netease.nrtc.sdk.common;

public class NRtcVideoFrame {
}

// Stand-in for NetEase NRTC's audio frame (SDK internals).
package com.netease.nrtc.sdk.common;

public class NRtcAudioFrame {
}

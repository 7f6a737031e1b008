// Stand-in for NetEase NRTC's join result (SDK internals).
package com.netease.nrtc.net;

public final class auth_result {
    public int code;
    public boolean audioQualityLegal;
    public String videoFileName, audioFileName;
}

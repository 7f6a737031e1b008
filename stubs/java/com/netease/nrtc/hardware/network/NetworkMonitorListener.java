// Stand-in for NetEase NRTC's connection type callback (SDK internals).
package com.netease.nrtc.hardware.network;

public interface NetworkMonitorListener {
    void onConnectionTypeChanged(int type);
}

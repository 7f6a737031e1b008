// Stand-in for NetEase NRTC's network monitor (SDK internals): plain, watches nothing.
package com.netease.nrtc.hardware.network;

import android.content.Context;

public final class NetworkMonitor {
    public static NetworkMonitor instance;

    public NetworkMonitor(Context context) {
    }

    public static void addListener(NetworkMonitorListener listener) {
    }

    public static void removeListener(NetworkMonitorListener listener) {
    }

    public void setMonitoring(boolean on) {
    }
}

// Stand-in for NetEase NRTC's network type probe (SDK internals): 10 = Wi-Fi, 0 = other or none.
package com.netease.nrtc.hardware.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkType {
    public static int getType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 10 : 0;
    }
}

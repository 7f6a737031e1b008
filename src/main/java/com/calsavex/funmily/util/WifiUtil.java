/*
 * Static helpers built on the Android WifiManager. They check whether the phone is on a given
 * network, send the user to the system Wi-Fi settings, and read addresses from the current DHCP
 * lease as dotted strings.
 */
package com.calsavex.funmily.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;

import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.application.MApplication;
import com.obtazo.library.util.StringUtil;

public final class WifiUtil {

    public static boolean checkIsCurrentWifi(Context context, String wifiName) {
        return checkIsCurrentWifi(context, wifiName, true);
    }

    /**
     * The match is a substring test on the SSID, which Android puts in double quotes when it is
     * UTF-8 text, so "\"Room 8\"" contains "Room 8". An empty wifiName matches any non-empty SSID.
     * When needShowDialog is set, a mismatch also shows the settings dialog, so context must be
     * able to host a dialog.
     */
    public static boolean checkIsCurrentWifi(Context context, String wifiName, boolean needShowDialog) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        boolean isOk = false;
        if (wifiInfo != null) {
            String currWifiName = wifiInfo.getSSID();
            if (!StringUtil.isEmpty(currWifiName) && currWifiName.contains(wifiName)) {
                isOk = true;
            }
        }
        if (!isOk && needShowDialog) {
            showToWifiSettingDialog(context);
        }
        return isOk;
    }

    /**
     * The positive button calls toWifiSetting. The negative button has no listener and only
     * dismisses the dialog.
     */
    public static void showToWifiSettingDialog(final Context context) {
        new AlertDialog.Builder(context).setTitle("请连接房间WiFi")
                .setMessage("如已连接，请稍候片刻")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toWifiSetting(context);
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    public static void toWifiSetting(Context context) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, which is not set here.
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(i);
    }

    /**
     * Returns the DHCP server address, not the phone's own address. The gateway and the phone
     * address are only logged. formatIpAddress turns each int into dotted form.
     */
    public static String getCurrentWifiIp() {
        WifiManager wifiManager = (WifiManager) MApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        if (dhcpInfo != null) {
            String serverIp = Formatter.formatIpAddress(dhcpInfo.serverAddress);
            LogUtil.i("nero", "serverAddress:" + serverIp);
            LogUtil.i("nero", "gateway:" + Formatter.formatIpAddress(dhcpInfo.gateway));
            LogUtil.i("nero", "ipAddress:" + Formatter.formatIpAddress(dhcpInfo.ipAddress));
            return serverIp;
        }
        return null;
    }

    public static String getCurrentWifiPhoneIp() {
        WifiManager wifiManager = (WifiManager) MApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        if (dhcpInfo != null) {
            String phoneIp = Formatter.formatIpAddress(dhcpInfo.ipAddress);
            return phoneIp;
        }
        return null;
    }

    public static String getCurrentWifiMask() {
        WifiManager wifiManager = (WifiManager) MApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        if (dhcpInfo != null) {
            String mask = Formatter.formatIpAddress(dhcpInfo.netmask);
            return mask;
        }
        return null;
    }

    public static String getCurrentWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            String wifiNames = wifiInfo.getSSID();
            if (wifiNames == null)
                return null;
            int len = wifiNames.length();
            // Removes one pair of surrounding quotes, so "\"Home\"" becomes Home, and an SSID
            // without quotes is returned as it is. The method returns null when the SSID is null
            // but an empty string when there is no connection info.
            if (len > 1 && wifiNames.charAt(0) == '"' && wifiNames.charAt(len - 1) == '"') {
                return wifiNames.substring(1, len - 1);
            }
            /* There is not "" at the head and tail */
            return wifiNames;
        }
        return "";
    }
}

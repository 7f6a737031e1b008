/*
 * Gates every box command on two checks. As a side effect it leaves the target box's id and
 * request base in static fields for the command code to read.
 */
package com.calsavex.funmily.util;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.view.ShowDialog;
import com.obtazo.library.util.ToastUtil;

/**
 * Checks before a box command: a box is connected and its K-song app is open.
 */
public final class BoxStatusUtils {

	/** The connected box, filled by checkBoxStatus */
	public static String deviceId;
	/** The connected box's HTTP base, filled by checkBoxStatus */
	public static String url;

	/** True when a command can go to the box; otherwise tells the user why not */
	public static boolean checkBoxStatus(Context context) {
		UdpReceiveModel device = Constants.getDeviceInfo();
		if (device == null || TextUtils.isEmpty(device.deviceId)) {
			// Cleared on failure so a caller never reads the previous box's id or address.
			deviceId = null;
			url = null;
			ToastUtil.showErrorToast("未连接设备，请先连接盒子");
			return false;
		}
		deviceId = device.deviceId;
		url = BoxIpController.getBoxRequestUrl(deviceId);
		// BoxIpController's address is preferred; the box's own announced address is only the
		// fallback.
		if (TextUtils.isEmpty(url)) {
			url = device.getAddress();
		}
		// deviceId and url are already filled when this branch returns false.
		if (BoxConnecetedStateController.curConnectedState == 23) {
			openBoxProgram(context);
			return false;
		}
		return true;
	}

	/** Offers to open the K-song app on the box (state 23: not running) */
	public static void openBoxProgram(Context context) {
		ShowDialog.showDialog(context);
	}
}

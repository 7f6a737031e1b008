package com.calsavex.funmily.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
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
			deviceId = null;
			url = null;
			ToastUtil.showErrorToast("未连接设备，请先连接盒子");
			return false;
		}
		deviceId = device.deviceId;
		url = BoxIpController.getBoxRequestUrl(deviceId);
		if (TextUtils.isEmpty(url)) {
			url = device.getAddress();
		}
		if (BoxConnecetedStateController.curConnectedState == 23) {
			openBoxProgram(context);
			return false;
		}
		return true;
	}

	/** Offers to open the K-song app on the box (state 23: not running) */
	public static void openBoxProgram(final Context context) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		final UdpReceiveModel device = Constants.getDeviceInfo();
		if (device == null) {
			return;
		}
		new AlertDialog.Builder(context).setTitle("提示").setMessage("检测到盒子端演唱汇k歌未开启，是否开启？")
				.setPositiveButton("开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OpenBoxProgramTask task = new OpenBoxProgramTask(context,
								new OpenBoxProgramTask.OpenBoxProgramRequest(device.deviceId),
								new OnTaskCompleteListener<Boolean>() {
									@Override
									public void onTaskComplete(Boolean result) {
										ToastUtil.showOkToast("已开启应用");
										BoxConnecetedStateController.getController().changeBoxConnectedState(18);
									}

									@Override
									public void onTaskLoadMoreComplete(Boolean result) {
									}

									@Override
									public void onTaskFailed(String msg, int code) {
									}

									@Override
									public void onTaskCancel() {
									}
								});
						String base = BoxIpController.getBoxRequestUrl(device.deviceId);
						if (!TextUtils.isEmpty(base)) {
							task.url = base + task.url;
						}
						task.start();
					}
				}).setNegativeButton("取消", null).show();
	}
}

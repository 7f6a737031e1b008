/*
 * Sends a command of a given operate type to a box by starting a BoxCommandTask. The related view
 * is disabled while the task runs and re-enabled when it completes, fails or is cancelled.
 * sendBoxCommandMsgToBoxOrServer looks up the box's request URL by device id, sends only when one
 * is found, and puts that URL in front of the task's URL. The short sendBoxCommandMsg overload
 * sends without a box URL. A failure with reason 701 asks the user whether to open the box-side
 * app; on confirmation an OpenBoxProgramTask starts two seconds later.
 */
package com.calsavex.funmily.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.BoxCommandBodyForOperateType;
import com.calsavex.funmily.task.box.BoxCommandTask;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

public class BoxCommandManger {

	/**
	 * 通过盒子的ip发送命令，取不到ip时不发送
	 */
	public static void sendBoxCommandMsgToBoxOrServer(final Context context,
			BoxCommandBodyForOperateType type, final String deviceId,
			final User user, final String songId, final View relatedView) {
		// 先发送到ip

		String boxRequestUrl = BoxIpController.getBoxRequestUrl(deviceId);
		// An empty or null URL means no box address is known, so nothing is sent and the related
		// view is left untouched.
		if (!TextUtils.isEmpty(boxRequestUrl)) {
			sendBoxCommandMsg(context, type, deviceId, user, songId,
					relatedView, true, boxRequestUrl);

		}
	}

	public static void sendBoxCommandMsg(final Context context,
			BoxCommandBodyForOperateType type, final String deviceId,
			final User user, final String songId, final View relatedView) {
		// Passing needToBox false and a null url leaves task.url as BoxCommandTask set it and
		// keeps toasts at their default.
		sendBoxCommandMsg(context, type, deviceId, user, songId, relatedView,
				false, null);
	}

	public static void sendBoxCommandMsg(final Context context,
			BoxCommandBodyForOperateType type, final String deviceId,
			final User user, final String songId, final View relatedView,
			boolean needToBox, final String url) {
		// The view is made unclickable so it cannot start another send while this one runs; every
		// callback except onTaskLoadMoreComplete makes it clickable again.
		if (relatedView != null) {
			relatedView.setClickable(false);
		}

		// type and user must be non-null, since the type code and the user's uid, head image path
		// and nick name are read here.
		BoxCommandTask.BoxCommandTaskRequest request = new BoxCommandTask.BoxCommandTaskRequest(
				type.getType(), deviceId, user.uid, songId, user.headImgPath,
				user.nickName);
		BoxCommandTask task = new BoxCommandTask(context, request,
				new OnTaskCompleteListener<Boolean>() {

					@Override
					public void onTaskLoadMoreComplete(Boolean date) {
					}

					@Override
					public void onTaskComplete(Boolean date) {
						LogUtil.d("tyler", "success");
						if (relatedView != null) {
							relatedView.setClickable(true);
						}
					}

					@Override
					public void onTaskCancel() {
						if (relatedView != null) {
							relatedView.setClickable(true);
						}
					}

					@Override
					public void onTaskFailed(String message, int reason) {
						if (relatedView != null) {
							relatedView.setClickable(true);
						}
						// 701：盒子端应用未开启
						if (reason == 701) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("提示");
							builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");
							builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The open-app request is started 2000 ms after the click,
									// through the main-thread handler.
									MainHandlerUtil.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											OpenBoxProgramTask.OpenBoxProgramRequest request = new OpenBoxProgramTask.OpenBoxProgramRequest(
													deviceId);
											OpenBoxProgramTask task = new OpenBoxProgramTask(
													context, request,
													new OnTaskCompleteListener<Boolean>() {
														
														@Override
														public void onTaskLoadMoreComplete(Boolean date) {}
														
														@Override
														public void onTaskFailed(String message, int reason) {}
														
														@Override
														public void onTaskComplete(Boolean date) {
															ToastUtil.showOkToast("已开启应用");
															// Reports state 18 to the shared connection-state
															// controller; a registered MyWindowManager shows its
															// shake button for exactly that state.
															BoxConnecetedStateController.getController().changeBoxConnectedState(18);
															
														}
														
														@Override
														public void onTaskCancel() {}
													});
									// The open-app task takes the box URL prefix whenever url is
									// non-empty, even when needToBox was false.
									if (!TextUtils.isEmpty(url)) {
										task.url = url + task.url;
									}
									task.start();
										}
									}, 2000);
								}
							});
							builder.setNegativeButton("取消", null);
							builder.show();
						}
					}

				});
		// Both conditions must hold: only then is the box URL placed in front of the task's own
		// URL and toasts are turned on. task.url is therefore treated as a path that follows the
		// box URL.
		if (needToBox && !TextUtils.isEmpty(url)) {
			task.url = url + task.url;
			task.needToast = true;
		}
		task.start();
	}

}

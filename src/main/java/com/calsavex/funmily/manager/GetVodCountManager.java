/*
 * Tracks how many songs are queued on the current box and shows that count in a TextView.
 * getVodCount(Context, TextView) reads the device from Constants and stores its id in
 * BoxStatusUtils.deviceId. When a box request URL is known, it starts VodSongCountTask against
 * that URL. The callback updates the view and the static vodCount, which the getter and setter
 * expose to other code.
 */
package com.calsavex.funmily.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.VodSongCountTask;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.obtazo.library.listener.OnTaskCompleteListener;

public class GetVodCountManager {
	private static int vodCount;

	public static int getVodCount() {
		return vodCount;
	}

	public static void setVodCount(int vodCount) {
		GetVodCountManager.vodCount = vodCount;
	}

	public static void getVodCount(Context context, final TextView tvNum) {

		// 获取已点歌曲
		UdpReceiveModel device = Constants.getDeviceInfo();
		// Shared state: the device id in BoxStatusUtils is overwritten on every call, and is set
		// to null when no device is known.
		BoxStatusUtils.deviceId = (device == null) ? null : device.deviceId;

		if (TextUtils.isEmpty(BoxStatusUtils.deviceId)) {
			if (tvNum != null) {
				// vodCount is reset only when a view was passed; with a null view the stored count
				// stays as it was.
				vodCount = 0;
				tvNum.setVisibility(View.GONE);
			}
			return;
		}
		String boxRequestUrl = BoxIpController.getBoxRequestUrl(BoxStatusUtils.deviceId);
		if (!TextUtils.isEmpty(boxRequestUrl)) {
			startGetVodCountTask(context, boxRequestUrl, BoxStatusUtils.deviceId, tvNum);
		}
	}
	public static void startGetVodCountTask(Context context, String url, final String deviceId, final TextView tvNum) {
		VodSongCountTask.VodSongCountRequest request = new VodSongCountTask.VodSongCountRequest(deviceId);
		VodSongCountTask task = new VodSongCountTask(context, request,
				new OnTaskCompleteListener<Integer>() {

					@Override
					public void onTaskLoadMoreComplete(Integer date) {
					}

					@Override
					public void onTaskFailed(String message, int reason) {
						if (tvNum != null) {
							vodCount = 0;
							tvNum.setVisibility(View.GONE);
						}
						
					}

					@Override
					public void onTaskComplete(Integer date) {
						if (tvNum != null) {
							// date is unboxed here, so the result must not be null. Only positive
							// counts are shown and stored; for 0 the view is hidden and vodCount
							// keeps its earlier value.
							if (date > 0) {
								tvNum.setVisibility(View.VISIBLE);
								tvNum.setText(""+ date);
								vodCount = date;
							} else {
								tvNum.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onTaskCancel() {
					}
				});
		if (!TextUtils.isEmpty(url)) {
			task.url = url+ task.url;
		}
		task.start();
	}
}

/*
 * A process-wide singleton that learns about boxes from UDP messages and keeps them in the shared
 * Constants.map_group, keyed by deviceId. It tracks the box currently being controlled and sends
 * control codes to it over HTTP. start() registers for network changes, starts the UDP receiver
 * and launches a thread that drops silent devices; stop() undoes these. handleUdpMessage adds or
 * refreshes devices and picks one automatically when none is connected. changeConnectedBox is the
 * one place that switches the current box, saves it through Constants.saveDeviceInfo and notifies
 * listeners. Listeners are called from the UDP callback and from the checker thread.
 */
package com.calsavex.funmily.activity.remotecontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.activity.my.SyncRecordActivity;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.RemoteControlTask;
import com.calsavex.funmily.util.UdpReceiver;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteContorlHelper implements NetWorkChangeManager.NetWorkChangeListener {
	private static final String TAG = "RemoteContorlHelper";
	/**
	 * Created eagerly. The constructor is private, so getInstance is the only way to get it.
	 */
	private static RemoteContorlHelper remoteControlHelper = new RemoteContorlHelper();

	Dialog warringDialog;
	/**
	 * Set only by stop() and never cleared. The checker reads it once per pass, so it ends after
	 * at most one sleep, and a start() after stop() launches a checker that exits at once.
	 */
	boolean isCheckRunanleStop = false;
	private UdpReceiveModel curConnectedDevice;
	/**
	 * Used only to name the box in the disconnect toast. It is reset to empty once that disconnect
	 * is handled.
	 */
	private String lastConnDeviceName = "";
	List<String> waitRemoveDeviceIds = new ArrayList<String>();
	List<OnBoxListChangeListener> listeners = new ArrayList<OnBoxListChangeListener>();

	private RemoteContorlHelper() {
	}

	public static interface OnBoxListChangeListener {
		public void onBoxListChanged(final List<UdpReceiveModel> modeList);

		public void onCurConnectedBoxChanged(UdpReceiveModel newDevice);
	}

	public static RemoteContorlHelper getInstance() {
		return remoteControlHelper;
	}

	/**
	 * Swaps in the newest model stored under the same deviceId, with fresh address and alive time.
	 * If that id has left the map, the older object is still returned.
	 */
	public UdpReceiveModel getCurConnectedDevice() {
		if (curConnectedDevice != null) {
			UdpReceiveModel model = Constants.map_group
					.get(curConnectedDevice.deviceId);
			if (model != null) {
				curConnectedDevice = model;
			}
		}

		return curConnectedDevice;
	}

	/**
	 * Null is accepted and is saved as well. The router address is updated only for a non-null
	 * device.
	 */
	public void setCurConnectedDevice(UdpReceiveModel curConnectedDevice) {
		this.curConnectedDevice = curConnectedDevice;
		if (curConnectedDevice != null) {
			lastConnDeviceName = curConnectedDevice.deviceName;
			Constants.routerAddr = BoxIpController.getAddress(curConnectedDevice.address, curConnectedDevice.port);
		}
		Constants.saveDeviceInfo(curConnectedDevice);
	}

	public List<UdpReceiveModel> getAllDeviceList() {
		return mapValues2list(Constants.map_group);
	}

	public void start() {
		addNetWorkChangeListener();
		startUdpReceiver();
		new Thread(new DeviceAliveChcker()).start();
	}

	/**
	 * Any network change wipes the device list and the connection before anything else. On
	 * connect, the searching broadcast is sent unless curConnectedState equals 18.
	 */
	@Override
	public void onNetWorkChange(boolean isConnected) {
		Constants.map_group.clear();
		Constants.saveDeviceInfo(null);
		changeConnectedBox(null);
		

		if (isConnected) {
			BoxConnecetedStateController.getController();

			if (BoxConnecetedStateController.curConnectedState != 18) {
				Intent intent = new Intent("com.calsavex.funmily.ACTION_ON_BOX_SEARCHING");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
						.getInstance(MApplication.getInstance());
				localBroadcastManager.sendBroadcast(intent);
			}
		} else {
			Intent intent = new Intent("com.calsavex.funmily.ACTION_ON_BOX_NOT_CONNECTED");
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
					.getInstance(MApplication.getInstance());
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void addNetWorkChangeListener() {
		NetWorkChangeManager.getInstance().setListener(
				getClass().getSimpleName(), this);
	}

	private void removeNetWorkChangeListener() {
		NetWorkChangeManager.getInstance().removeListener(
				getClass().getSimpleName());
	}

	public void stop() {
		removeNetWorkChangeListener();
		isCheckRunanleStop = true;
		UdpReceiver.getInstance().stop();
	}

	public void addOnBoxListChangeListener(OnBoxListChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(OnBoxListChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each call registers another listener, so repeated start() calls make every message reach
	 * handleUdpMessage once per call.
	 */
	private void startUdpReceiver() {
		UdpReceiver.getInstance().addUdpReceiveListener(
				new UdpReceiver.UdpReceiveListener() {

					@Override
					public void onReceive(String str) {
						Log.e("UDP:RemoteContorlHelper", str);
						handleUdpMessage(str);
					}
				});

		UdpReceiver.getInstance().start();
	}

	/**
	 * Messages that are empty, have no deviceId, or carry an environment different from
	 * Constants.v are dropped. The arrival time stamped on the model is what the checker thread
	 * uses for expiry.
	 */
	private void handleUdpMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}

		UdpReceiveModel model = new UdpReceiveModel(message);
		if (model.deviceId == null) {
			return;
		}

		if (Constants.v != model.environment) {
			return;
		}

		model.lastAliveTime = System.currentTimeMillis();
		// Only an id not seen before notifies listeners. A known id has its model replaced
		// silently, which refreshes lastAliveTime.
		if (Constants.map_group.get(model.deviceId) == null) {
			// 新设备加入了
			// 新box要告诉所有人
			Constants.map_group.put(model.deviceId, model);
			Log.d(TAG, "handleUdpMessage: box list has changed");

			if (!listeners.isEmpty()) {
				for (OnBoxListChangeListener listener : listeners) {
					if (listener != null) {
						listener.onBoxListChanged(mapValues2list(Constants.map_group));
					}
				}
			}

		} else {
			Constants.map_group.put(model.deviceId, model);
		}

		// 当前没有连接的设备时，连接到这个设备
		if ((getCurConnectedDevice() == null)
				|| (Constants.getDeviceInfo() == null)) {
			this.changeConnectedBox(model);
		}

		// 打印一下当前的设备列表
		if (Constants.v == 2) {
			List<UdpReceiveModel> boxList = mapValues2list(Constants.map_group);
			for (UdpReceiveModel box : boxList) {
				Log.d(TAG, "box list: " + box.deviceName + "  ip=>"
						+ box.address);
			}
		}
	}

	/**
	 * Disconnecting when already disconnected does nothing, so there is no repeated toast and no
	 * repeated clearing of login info. A non-null model connects with a toast. Null returns from
	 * SyncRecordActivity to the main screen, shows the disconnect toast, and clears the login
	 * info.
	 */
	public void changeConnectedBox(UdpReceiveModel model) {
		if ((getCurConnectedDevice() == null) && (model == null)) {
			return;
		}

		setCurConnectedDevice(model);

		if (!listeners.isEmpty()) {
			for (OnBoxListChangeListener listener : listeners) {
				listener.onCurConnectedBoxChanged(model);
			}
		}

		if (model != null) {
			ToastUtil.showOkToast("设备已切换，当前控制的设备是" + model.deviceName);
		} else {

			if (!TextUtils.isEmpty(lastConnDeviceName)) {
				if (ActivityMgr.getInstance().getCurrentActivity() != null) {
					// 后退到首页
					if (ActivityMgr.getInstance().getCurrentActivity() instanceof SyncRecordActivity) {
						ActivityMgr.getInstance().finishActivitiesToMain();
					}
				}

				ToastUtil.showOkToast("手机与设备" + lastConnDeviceName
						+ "断开连接，请检查网络");

			}
			Constants.clearLoginInfo();
			lastConnDeviceName = "";

		}
	}

	/**
	 * Every 28 s it removes devices not heard from for more than 30 s, so a silent device is
	 * dropped roughly 30 to 58 s after its last packet. Ids are gathered before removal so the map
	 * is not changed while its entry set is iterated.
	 */
	class DeviceAliveChcker implements Runnable {

		public DeviceAliveChcker() {
		}

		boolean connectedDeviceRemoved = false;

		@Override
		public void run() {

			while (!isCheckRunanleStop) {
			    waitRemoveDeviceIds.clear();
				connectedDeviceRemoved = false;
				long cur = System.currentTimeMillis();
				for (Map.Entry<String, UdpReceiveModel> entry : Constants.map_group
						.entrySet()) {
					UdpReceiveModel device = entry.getValue();
					// 超过30秒没有收到UDP包的设备
					if ((cur - device.lastAliveTime) > 30000L) {
						waitRemoveDeviceIds.add(device.deviceId);
					}
				}

				if (!waitRemoveDeviceIds.isEmpty()) {
					for (String str : waitRemoveDeviceIds) {
						Constants.map_group.remove(str);

						if (curConnectedDevice != null
								&& curConnectedDevice.deviceId.equals(str)) {
							connectedDeviceRemoved = true;

						}
					}
				}

				// When the controlled box expired, control moves to the first remaining device in
				// map iteration order, or is dropped if the map is empty.
				if (connectedDeviceRemoved) {
					if (Constants.map_group.values().isEmpty()) {
						changeConnectedBox(null);
					} else {
						changeConnectedBox((UdpReceiveModel) Constants.map_group
								.values().toArray()[0]);
					}

				}

				if (!waitRemoveDeviceIds.isEmpty()) {
					// 点位表发生了更改，那么，大家都应该能够知道这个消息
					if (!listeners.isEmpty()) {
						for (OnBoxListChangeListener listener : listeners) {
							if (listener != null) {
								listener.onBoxListChanged(mapValues2list(Constants.map_group));
							}
						}
					}
				}

				try {
					Thread.sleep(28000L);
				} catch (InterruptedException e) {
					Log.e(TAG, "DeviceAliveChcker run: InterruptedException=>"
							+ e.toString());
					e.printStackTrace();
				}
				// While the map stays empty, the not-connected broadcast is sent again after every
				// sleep.
				if (Constants.map_group.values().isEmpty()) {
					Intent intent = new Intent("com.calsavex.funmily.ACTION_ON_BOX_NOT_CONNECTED");
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
							.getInstance(MApplication.getInstance());
					localBroadcastManager.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * With no current box, listeners are told the box is null and a warning dialog is shown. The
	 * dialog is reused for the same activity and rebuilt for a different one, and any exception
	 * from show() is ignored.
	 */
	public void sendEventCode(final Activity activity, final int eventCode) {

		UdpReceiveModel localModel = RemoteContorlHelper.getInstance()
				.getCurConnectedDevice();

		if (localModel == null) {
			Log.d(TAG, "sendEventCode: localModel is null");

			for (OnBoxListChangeListener listener : listeners) {
				listener.onCurConnectedBoxChanged(null);
			}

			if (warringDialog == null || warringDialog.getOwnerActivity() != activity) {
				warringDialog = Util.createWarringDialog(activity, "未连接到盒子", "确定");
				warringDialog.setOwnerActivity(activity);
			}

			if (!warringDialog.isShowing()) {
				try {
					warringDialog.show();
				} catch (Exception e) {
				}
			}

			return;
		}

		Log.d(TAG, "sendEventCode: cur box name=>" + localModel.deviceName
				+ " ip=>" + localModel.address);

		String address = localModel.address;
		int port = localModel.port;

		RemoteControlTask task = new RemoteControlTask(activity,
				new RemoteControlTask.RemoteControlTaskRequest(String.valueOf(eventCode)),
				new OnTaskCompleteListener<Boolean>() {
					@Override
					public void onTaskComplete(Boolean isSucc) {
						// For code 100 the box is disconnected once the task completes, whatever
						// the returned Boolean.
						if (eventCode == 100) {
							changeConnectedBox(null);
						}
					}

					@Override
					public void onTaskLoadMoreComplete(Boolean data) {
					}

					@Override
					public void onTaskFailed(String msg, int failCause) {
						ToastUtil.showOkToast("请求超时");
					}

					@Override
					public void onTaskCancel() {
						ToastUtil.showOkToast("请求被取消");
					}
				});
		// The request goes to the current box's address and port at the time of the call.
		task.url = "http://" + address + ":" + port + "/boxcenter/remotecontrol";
		Log.d(TAG, "sendEventCode: url=>" + task.url);
		task.start();

		// For code 311 the activity finishes right after the task starts, without waiting for its
		// result.
		if (eventCode == 311) {
			activity.finish();
		}

	}

	/**
	 * Copies the values into a new list in map iteration order, so listeners receive a snapshot
	 * rather than the live map.
	 */
	public List<UdpReceiveModel> mapValues2list(
			Map<String, UdpReceiveModel> map_group) {

		if ((map_group == null) && map_group.isEmpty())
			return null;

		List<UdpReceiveModel> list = new ArrayList<UdpReceiveModel>();

		for (Map.Entry<String, UdpReceiveModel> entry : map_group.entrySet()) {
			UdpReceiveModel device = entry.getValue();
			list.add(device);
		}

		return list;
	}

}

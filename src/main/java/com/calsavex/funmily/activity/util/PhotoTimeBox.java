/*
 * Stores a per-box last-modified timestamp in the box device database. One shared instance serves
 * every caller, and its synchronized methods each open a fresh helper and close it before
 * returning.
 */
package com.calsavex.funmily.activity.util;

import com.calsavex.funmily.activity.dbhelper.BoxDeviceDbHelper;
import com.calsavex.funmily.model.box.UdpReceiveModel;

public class PhotoTimeBox {
	private static final String TAG = PhotoTimeBox.class.getSimpleName();

	private static PhotoTimeBox timeBox = new PhotoTimeBox();

	public static PhotoTimeBox getInstance() {
		return timeBox;
	}

	private PhotoTimeBox() {

	}

	/**
	 * Returns 0 when no record exists for boxid or its stored time is null.
	 */
	public synchronized long getLastModifyTime(String boxid) {
		BoxDeviceDbHelper dbHelper = new BoxDeviceDbHelper();
		UdpReceiveModel udpReceiveMode = dbHelper.queryOne(boxid);
		if (udpReceiveMode != null && udpReceiveMode.lastModifiedTime != null) {
			long lastModifiedTime = udpReceiveMode.lastModifiedTime;
			dbHelper.close();
			return lastModifiedTime;
		}
		LogUtil.e(TAG, "getLastModifyTime queryOne is null");
		dbHelper.close();
		return 0;
	}

	/**
	 * Only moves the stored time forward: with 1000 stored, 900 is ignored and 1200 is written,
	 * and a null stored time takes the new value. No record is created for an unknown box.
	 */
	public synchronized void setLastModifyTime(String boxid, Long timestemp) {
		BoxDeviceDbHelper dbHelper = new BoxDeviceDbHelper();
		UdpReceiveModel udpReceiveMode = dbHelper.queryOne(boxid);
		if (udpReceiveMode != null) {
			if (udpReceiveMode.lastModifiedTime == null || udpReceiveMode.lastModifiedTime < timestemp) {
				udpReceiveMode.lastModifiedTime = timestemp;
				boolean queryOne = dbHelper.update(udpReceiveMode, false);
				LogUtil.e(TAG, "setLastModifyTime update result:" + queryOne);
				LogUtil.e(TAG, "setLastModifyTime " + timestemp + "   boxId:" + boxid);
			}
		} else {
			LogUtil.e(TAG, "setLastModifyTime udpReceiveMode is null");
		}
		dbHelper.close();
	}
}

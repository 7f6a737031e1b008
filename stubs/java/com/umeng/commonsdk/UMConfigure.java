// Stand-in for Umeng's UMConfigure (analytics/share SDK init, not served).
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	public static final int DEVICE_TYPE_PHONE = 1;

	static String appKey;

	/**
	 * Unlike Umeng, only keeps appKey.
	 */
	public static void init(Context context, int deviceType, String appKey) {
		UMConfigure.appKey = appKey;
	}
}

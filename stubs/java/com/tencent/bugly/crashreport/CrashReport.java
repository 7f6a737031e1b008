// Stand-in for Tencent Bugly's CrashReport (crash reporting service, not served): logs what it is given.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

	private static final String TAG = "CrashReport";

	/**
	 * Only logs; Bugly would begin crash capture.
	 */
	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		Log.i(TAG, "init " + appId);
	}

	public static void postCatchedException(Throwable t) {
		Log.e(TAG, "caught exception", t);
	}
}

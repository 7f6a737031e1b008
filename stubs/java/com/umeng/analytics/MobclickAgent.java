// Stand-in for Umeng's MobclickAgent (analytics service, not served): records nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setCatchUncaughtExceptions(boolean catchUncaught) {
	}

	/**
	 * Unlike Umeng, records no session.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

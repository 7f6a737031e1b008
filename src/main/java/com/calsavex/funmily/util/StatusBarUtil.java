/*
 * Toggles the light-status-bar flag on the activity's decor view. The mode returned by
 * StatusBarLightMode must be passed back to StatusBarDarkMode, which undoes only a change that was
 * made.
 */
package com.calsavex.funmily.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark status bar text on light screens and back.
 */
public final class StatusBarUtil {

	/** The mode that works on this device: 3 = Android 6 light status bar, 0 = none */
	public static final int MODE_NONE = 0;
	public static final int MODE_ANDROID_M = 3;

	/** Dark text and icons on the status bar; returns the mode used, for StatusBarDarkMode */
	public static int StatusBarLightMode(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decor = activity.getWindow().getDecorView();
			// OR keeps the other system UI flags; the dark path clears only this bit with AND NOT.
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			return MODE_ANDROID_M;
		}
		// Below Android 6 nothing changes.
		return MODE_NONE;
	}

	/** Light text and icons again */
	public static void StatusBarDarkMode(Activity activity, int mode) {
		if (mode == MODE_ANDROID_M) {
			View decor = activity.getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}
}

// Stand-in for Umeng's UMShareAPI (sign-in service, not served): no account can be had, so sign-in never completes.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

	/** The action getPlatformInfo reports (Umeng's "get profile"). */
	private static final int ACTION_GET_PROFILE = 2;

	private static UMShareAPI instance;

	private final Context context;

	private UMShareAPI(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI(context);
		}
		return instance;
	}

	/** True when the platform's client app is installed on this device. */
	static boolean isInstalled(Context context, SHARE_MEDIA platform) {
		try {
			context.getPackageManager().getPackageInfo(platform.getClientPackage(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Without the client there is an error; with it the sign-in still ends unconfirmed, as a cancel. */
	public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final boolean installed = isInstalled(context, platform);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				if (installed) {
					listener.onCancel(platform, ACTION_GET_PROFILE);
				} else {
					listener.onError(platform, ACTION_GET_PROFILE, new Throwable("没有安装应用"));
				}
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// no platform screen was opened, so there is no result to hand on
	}
}

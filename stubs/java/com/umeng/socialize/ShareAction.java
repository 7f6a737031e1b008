// Stand-in for Umeng's ShareAction (share service, not served): the listener learns whether the platform's client could take the share.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

	private final Activity activity;
	private SHARE_MEDIA platform;
	private UMShareListener callback;
	private Object media;
	private String text;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener callback) {
		this.callback = callback;
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		this.media = image;
		return this;
	}

	public ShareAction withMedia(UMWeb web) {
		this.media = web;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	/** Answers on the main thread: a result when the client app is installed, else an error. */
	public void share() {
		// Unlike Umeng, no client is opened, and the text and media are never sent; an installed
		// client alone counts as success.
		final SHARE_MEDIA p = platform;
		final UMShareListener l = callback;
		final boolean installed = p != null && UMShareAPI.isInstalled(activity, p);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l == null) {
					return;
				}
				l.onStart(p);
				if (installed) {
					l.onResult(p);
				} else {
					l.onError(p, new Throwable("没有安装应用"));
				}
			}
		});
	}
}

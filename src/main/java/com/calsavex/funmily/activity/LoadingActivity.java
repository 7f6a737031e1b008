/*
 * Shows a full-screen loading image, then routes the user after a short delay by posting this
 * activity itself as a Runnable on the decor view. When it runs, an unexpired local splash entry
 * with pages opens the splash screen; otherwise the stored user decides between profile setup, the
 * main screen and login. If other activities are already open, it simply closes. A hidden strip
 * also lets the second tap toggle logging and save the setting.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.activity.login.UserInfoSettingActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.SplashManager;
import com.calsavex.funmily.model.SplashInfoModel;
import com.calsavex.funmily.model.User;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;

public final class LoadingActivity extends BaseActivity implements Runnable {

	private ViewGroup view;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNeedGestureDetector(false);
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);

		setNeedRestrictStarting(false);

		view = getDecorView();
		view.setBackgroundResource(R.drawable.loading);

		// With no activities yet counted the image stays for 1500 ms; otherwise it stays for 500
		// ms.
		if (ActivityMgr.getInstance().getActivityCount() < 1) {
			view.postDelayed(this, 1500);
		} else {
			view.postDelayed(this, 500);
		}

		// Hidden tap area that toggles logging
		if (Constants.v == 0 && !LogUtil.needLog) {
			View vw = new View(this);
			vw.setId(R.id.id1);
			view.addView(vw, DipUtil.getScreenWidth(), DipUtil.getIntDip(50.0F));
			vw.setOnClickListener(this);
		}
	}

	@Override
	public void run() {

		setHasFinishAnimation(true);

		// A count of at most one means this is the only activity, so routing happens; otherwise it
		// just closes.
		if (ActivityMgr.getInstance().getActivityCount() <= 1) {
			SplashInfoModel splashInfo = SplashManager.getLocalSplashInfoModel(this);
			// Missing splash info or an expiration time already passed means no splash page is
			// shown.
			boolean noSplash = (splashInfo == null || (System.currentTimeMillis() > splashInfo.expirationTime));

			if (!noSplash && splashInfo != null && splashInfo.pageInfo != null && splashInfo.pageInfo.size() > 0) {

				Intent intent = new Intent();
				intent.setClass(this, SplashActivity.class);
				intent.putExtra("splashInfo", SplashManager.getLocalSplashInfoModel(this));
				startActivity(intent);
				finish();
			} else {
				User user = Constants.getUser();
				// 用户已登陆，进入首页。否则，进入登陆页。
				if (user != null) {
					// A logged-in user with an empty nickname goes to profile setup with
					// "openLogin" set to true.
					if (TextUtils.isEmpty(user.nickName)) {
						Intent intent = new Intent(this, UserInfoSettingActivity.class);
						intent.putExtra("openLogin", true);
						startActivity(intent);
					} else {
						startActivity(new Intent(this, MainActivity.class));
					}
					finish();
				} else {
					startActivity(new Intent(this, LoginActivity.class));
					finish();
				}
			}

		} else {
			finish();
		}

	}

	@Override
	public void finish() {
		super.finish();

		// Every exit path calls finish, so each one gets this same transition.
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.id1) {
			count++;
			// Only the exact second tap toggles; later taps keep raising count and never match
			// again.
			if (count == 2) {
				LogUtil.needLog = !LogUtil.needLog;
				PreferencesUtil.writeBoolean("needLog", LogUtil.needLog);
				if (LogUtil.needLog) {
					ToastUtil.showOkToast("ok");
					LogUtil.e("log true");
				}
			}
		}
	}
}

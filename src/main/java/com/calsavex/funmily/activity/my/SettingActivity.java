/*
 * Settings menu for the signed-in user: phone binding, password change, about, cache cleaning and
 * logout, plus a hidden tap sequence that turns debug logging on or off. The cache size is
 * measured on a background thread and posted back to tv_clean. Binding flows are started with
 * request code 0x8D, and when one returns RESULT_OK the cached user is read again and the binding
 * label redrawn.
 */
package com.calsavex.funmily.activity.my;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.login.RegisterActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

public class SettingActivity extends BaseActivity {
	private TextView tv_bind;
	private TextView tv_need_bind;
	private TextView tv_clean;
	/**
	 * Cached user, read again after a binding flow succeeds so the label matches the new number.
	 */
	private User user;

	

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		init();
	}

	private void init() {
		user = Constants.getUser();
		setTitle("设置");
		tv_bind = (TextView) findViewById(R.id.tv_bind);
		tv_need_bind = (TextView) findViewById(R.id.tv_need_bind);
		tv_clean = (TextView) findViewById(R.id.tv_clean);
		findViewById(R.id.view_bind).setOnClickListener(this);
		findViewById(R.id.view_update_password).setOnClickListener(this);
		findViewById(R.id.view_about).setOnClickListener(this);
		findViewById(R.id.view_clean).setOnClickListener(this);
		findViewById(R.id.view_out_login).setOnClickListener(this);
		findViewById(R.id.tv_need_log).setOnClickListener(this);
		setTextView();
		initFileSize();
	}

	private void setTextView() {
		if (user.getIsPhoneNumberBinded()) {
			String phoneNumber = user.accountName;
			// Only 11-character numbers are masked: "12345678901" is shown as "123****8901", and
			// other lengths are shown in full.
			if (phoneNumber.length() == 11) {
				phoneNumber = phoneNumber.substring(0, 3) + "****"
						+ phoneNumber.substring(7, 11);
			}
			tv_bind.setText(phoneNumber);
			tv_need_bind.setVisibility(View.GONE);
		} else {
			tv_bind.setText("未绑定");
			tv_need_bind.setVisibility(View.VISIBLE);
		}
	}

	private void initFileSize() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Bytes are converted to megabytes with one decimal place: 1,572,864 bytes gives
				// 1.5 and shows as "1.5M".
				final String filesizes = String.format("%.1f", MApplication
						.getInstance().getCacheFileSize(
								new File(MApplication.getInstance()
										.getCachePath()))
								/ 1024.0 / 1024.0);
				// The size is computed off the main thread, but the TextView is updated back on
				// the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tv_clean.setText(filesizes + "M");
					}
				});
			}
		}).start();
	}

	/**
	 * Taps on tv_need_log within the current two-second window.
	 */
	private int count = 0;

	@Override
	public void onClick(View v) {

		// These taps return before super.onClick, so the base class never sees them.
		if (v.getId() == R.id.tv_need_log) {
			count++;
			// The fourth tap within two seconds flips LogUtil.needLog and saves it under
			// "needLog"; the toast shows only when logging is turned on. Taps after the fourth do
			// nothing until the counter resets.
			if (count == 4) {
				LogUtil.needLog = !LogUtil.needLog;
				PreferencesUtil.writeBoolean("needLog", LogUtil.needLog);
				if (LogUtil.needLog) {
					ToastUtil.showOkToast("ok");
				}
			} else if (count == 1) {
				// The first tap starts the two-second window, after which the counter goes back to
				// zero.
				getWindow().getDecorView().postDelayed(new Runnable() {

					@Override
					public void run() {
						count = 0;
					}
				}, 2000);
			}
			return;
		}
		super.onClick(v);
		switch (v.getId()) {
		case R.id.view_bind:
			// A bound user opens BindMobieActivity to change the number; an unbound user goes
			// straight to RegisterActivity to bind one. Both use 0x8D so onActivityResult
			// refreshes the label.
			if (user.getIsPhoneNumberBinded()) {
				startActivityForResult(new Intent(this, BindMobieActivity.class), 0x8D);
			} else {
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("type", GetMobileSignCodeTask.RegisterType.bindMobileInSetting);
				startActivityForResult(intent, 0x8D);
			}
			break;
		case R.id.view_update_password:
			// Changing the password needs a bound phone; without one the user is sent to the
			// binding flow first.
			if (user.getIsPhoneNumberBinded()) {
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("type", GetMobileSignCodeTask.RegisterType.updatePassword);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("type", GetMobileSignCodeTask.RegisterType.bindMobileInSetting);
				startActivityForResult(intent, 0x8D);
			}
			break;
		case R.id.view_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.view_clean:
			String filesizes = tv_clean.getText().toString();
			// Cleaning is skipped when the label already shows an empty cache in either form it
			// may take.
			if (filesizes.equals("0M") || filesizes.equals("0.0M")) {
				return;
			}
			Util.createAlertDialog(v.getContext(), "是否清理缓存", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								MApplication.getInstance()
								.startClearCacheFolder();
								final Dialog dialog2 = new Dialog(SettingActivity.this, R.style.transparent_dialog);
								dialog2.setContentView(View.inflate(SettingActivity.this, R.layout.layout_progress, null));
								dialog2.setCanceledOnTouchOutside(false);
								dialog2.show();
								// After 500 ms the label is set to "0M" without measuring the
								// cache again; the isFinishing check keeps a closing activity's
								// views and dialog untouched.
								MainHandlerUtil.postDelayed(new Runnable() {

									@Override
									public void run() {
										if (isFinishing())
											return;
										tv_clean.setText("0M");
										dialog2.dismiss();
										ToastUtil.showOkToast("清理完成");
									}
								}, 500);
							}
						}
					}, "确定", "取消", true, true).show();
			break;
		case R.id.view_out_login:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系统提示");
			builder.setMessage("是否退出登录");
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					// Logging out is left entirely to MApplication.relogin, given this activity as
					// context.
					MApplication
							.getInstance()
							.relogin(
									SettingActivity.this);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful 0x8D binding result reloads the user; other results leave the label as
		// it was.
		if(resultCode == RESULT_OK && requestCode == 0x8D){
			user = Constants.getUser();
			setTextView();
		}
	}
}

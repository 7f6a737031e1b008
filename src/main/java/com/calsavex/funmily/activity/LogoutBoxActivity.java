/*
 * Shows a screen with one logout button for the box connection. Tapping it stops the connection
 * service, deletes the stored device id, ip and two ports, marks the box state as having no
 * device, and closes the screen.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.BoxNetStateController;
import com.calsavex.funmily.service.BoxConnectionService;
import com.calsavex.funmily.view.BoxStateLayout;
import com.obtazo.library.util.PreferencesUtil;

public class LogoutBoxActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box_logout);
		init();
		findViewById(R.id.tv_box_logout).setOnClickListener(this);
	}
	private void init(){
		setTitle("");
	}
	@Override
	public void onClick(View v) {
		// The base click handling runs first, before the logout button is checked.
		super.onClick(v);
		int id = v.getId();
		if(id==R.id.tv_box_logout){
			logoutBox();
		}
	}
	private void logoutBox(){
		Intent intent = new Intent();
		intent.setClass(this, BoxConnectionService.class);
		stopService(intent);
		PreferencesUtil.delete("deviceId");
		PreferencesUtil.delete("ip");
		PreferencesUtil.delete("httpPort");
		PreferencesUtil.delete("chatPort");
		BoxNetStateController.getController().changeBoxState(BoxStateLayout.STATE_UNDEVICE);
		finish();
	}
	
}

/*
 * Drives the login screen: a phone-number and password form, plus QQ, Sina and WeChat sign-in
 * through UMengManager. Each text or focus change re-reads both fields into username and password,
 * then sets the login button's selected state and shows or hides the two clear icons. A click on
 * the button goes ahead only when it is selected and the number passes validation, and then runs
 * GetUserTask. Third-party auth reports back through getLoginInfoComplete, which maps the platform
 * to a code and runs FindRegisteredTask. Either success path saves the user, notifies MApplication
 * and routes to nickname setup, phone binding or the main screen.
 */
package com.calsavex.funmily.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.controller.CommonController;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.util.UMengManager;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.userHandler.FindRegisteredTask;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask;
import com.calsavex.funmily.task.userHandler.GetUserTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class LoginActivity extends BaseActivity implements TextWatcher, OnTaskCompleteListener<User>, UMengManager.onGetLoginInfo,View.OnFocusChangeListener{
	private TextView tv_login;
	private TextView tv_register;
	private View login_sina;
	private View login_weixin;
	private View login_qq;
	private View tv_resetpassword;
	private EditText tv_username;
	private EditText tv_password;
	private View iv_close;
	private View iv_open_close;
	private UMengManager umengManger;
	/**
	 * Cached copies of the field text, refreshed only by onTextChanged; both stay null until the
	 * first text or focus event, which the TextUtils.isEmpty checks in onClick tolerate.
	 */
	private String username;
	private String password;
	@Override
	protected void onCreate(Bundle arg0) {
		// Set before super.onCreate so the flags are already in place when the base class's
		// onCreate runs.
		setNeedGestureDetector(false);
		setshowFloatWindow(false);
		super.onCreate(arg0);
		overridePendingTransition(R.anim.activity_show,R.anim.activity_hide);
		setNeedRestrictStarting(false);
		setContentView(R.layout.layout_user_login);
		umengManger = new UMengManager(this);
		init();
		CommonController.downLoadHtml5();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs one second after every resume, not only the first, so activities behind the login
		// screen are finished once it is showing.
		getDecorView().postDelayed(new Runnable() {
			public void run() {
				ActivityMgr.getInstance().finishBackActivities();
			}
		}, 1000);
	}
	private void init() {
		findViewById(R.id.btn_title_left).setVisibility(View.GONE);// 登录不显示左边按钮
		setTitle("登录");
		tv_username = (EditText) findViewById(R.id.tv_username);
		tv_password = (EditText) findViewById(R.id.tv_password);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_register = (TextView) findViewById(R.id.tv_register);
		
		login_sina = findViewById(R.id.login_sina);
		login_weixin = findViewById(R.id.login_weixin);
		login_qq = findViewById(R.id.login_qq);
		tv_resetpassword = findViewById(R.id.tv_resetpassword);
		
		iv_close = findViewById(R.id.iv_close);
		iv_open_close = findViewById(R.id.iv_open_close);
		initListener();
	}

	private void initListener() {
		tv_login.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		login_qq.setOnClickListener(this);
		login_sina.setOnClickListener(this);
		login_weixin.setOnClickListener(this);
		tv_username.addTextChangedListener(this);
		tv_password.addTextChangedListener(this);
		
		tv_username.setOnFocusChangeListener(this);
		tv_password.setOnFocusChangeListener(this);
		tv_resetpassword.setOnClickListener(this);
		iv_close.setOnClickListener(this);
		iv_open_close.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_close:
			tv_username.setText("");
			break;
		case R.id.iv_open_close:
			tv_password.setText("");
			break;
		case R.id.login_qq:
			umengManger.doOauth(SHARE_MEDIA.QQ);
			break;
		case R.id.login_sina:
			umengManger.doOauth(SHARE_MEDIA.SINA);
			break;
		case R.id.login_weixin:
			umengManger.doOauth(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.tv_login:
			// The button is selected only when both fields are non-empty (see onTextChanged), so
			// an unselected button makes the click do nothing and skips the toasts below.
			if(!tv_login.isSelected()){
				return;
			}
			if(TextUtils.isEmpty(username)){
				ToastUtil.showErrorToast("请输入手机号码");
				return;
			}
			if(!StringUtil.isMobile(username)){
				ToastUtil.showErrorToast("手机号不合法");
				return;
			}
			if(TextUtils.isEmpty(password)){
				ToastUtil.showErrorToast("请输入密码");
				return;
			}
			loginTask(username, password);
			break;
		case R.id.tv_register:
			Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
			intent.putExtra("type", GetMobileSignCodeTask.RegisterType.register);
			// Register and reset-password share request code 1234; onActivityResult closes this
			// screen when either one reports success.
			startActivityForResult(intent,1234);
			break;
		case R.id.tv_resetpassword:
			Intent intent1 = new Intent(LoginActivity.this,RegisterActivity.class);
			intent1.putExtra("type", GetMobileSignCodeTask.RegisterType.resetPassword);
			startActivityForResult(intent1,1234);
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 121 is the nickname setup started after password login, and 1234 is register or reset. A
		// cancelled result, a null Intent or a missing or false isSccuess extra leaves the login
		// screen open.
		if(resultCode==RESULT_OK && (requestCode==121||requestCode==1234) && data!=null){
			boolean isSccuess=data.getBooleanExtra("isSccuess", false);
			if(isSccuess){
				setHasFinishAnimation(true);
				finish();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		onTextChanged();
		
	}
	
	

	/**
	 * Shared by afterTextChanged and onFocusChange. Example: username "138" focused and password
	 * empty gives an unselected button, iv_close visible and iv_open_close gone.
	 */
	private void onTextChanged() {
		username = tv_username.getText().toString();
		password = tv_password.getText().toString();
		if(username.length()>0 && password.length()>0){
			tv_login.setSelected(true);
		}else{
			tv_login.setSelected(false);
		}
		if(username.length()>0 && tv_username.hasFocus()){
			iv_close.setVisibility(View.VISIBLE);
		}else{
			iv_close.setVisibility(View.GONE);
		}
		
		if(password.length()>0 && tv_password.hasFocus()){
			iv_open_close.setVisibility(View.VISIBLE);
		}else{
			iv_open_close.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * Result and callbacks come back to this activity's onTaskComplete and onTaskFailed.
	 */
	private void loginTask(String mobile, String pwd) {
		GetUserTask.GetUserRequest request = new GetUserTask.GetUserRequest(mobile, pwd);
		GetUserTask loginTask = new GetUserTask(this, request, this);
		loginTask.needToast = true;
		loginTask.start();
	}

	@Override
	public void onTaskComplete(User result) {
		// Skips all work if the screen is already closing when the response arrives.
		if(isFinishing())
			return;
		if (result != null) {
			ToastUtil.showOkToast("登录成功");
			UserDbHelper.saveUser(result);
			MApplication.getInstance().mettingCallLogin();
			// With an empty nickname the screen stays open and waits for request 121 instead of
			// finishing.
			if(TextUtils.isEmpty(result.nickName)){
				//昵称为空，跳转
				startActivityForResult(new Intent(this, UserInfoSettingActivity.class),121);
			}else{
				Intent intent = new Intent(this,MainActivity.class);
				startActivity(intent);
				// This branch finishes without setResult, unlike the third-party path.
				setHasFinishAnimation(true);
				finish();
			}
		}
	}

	@Override
	public void onTaskCancel() {

	}

	@Override
	public void onTaskFailed(String error, int errorCode) {
	}

	@Override
	public void onTaskLoadMoreComplete(User result) {

	}

	private void startTask(String token, String openid, int platform) {
		FindRegisteredTask.FindRegisteredRequest request = new FindRegisteredTask.FindRegisteredRequest(openid, token, platform);
		// Uses its own anonymous listener, so third-party results never reach the activity's
		// onTaskComplete, which handles password login.
		FindRegisteredTask task = new FindRegisteredTask(this, request, new OnTaskCompleteListener<User>() {

			@Override
			public void onTaskComplete(User result) {
				if(isFinishing())
					return;				
				if (result != null) {
					UserDbHelper.saveUser(result);
					MApplication.getInstance().mettingCallLogin();// 会议回调登录成功
                    ToastUtil.showOkToast("登录成功");
                    setHasFinishAnimation(true);// 完成后登录界面有动画显示
					// Any value other than 1 counts as unbound and opens RegisterActivity in
					// bindMobile mode. Both branches then finish this screen with RESULT_OK.
					if(result.isPhoneNumberBinded!=1){//号码未绑定
						Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
						intent.putExtra("type", GetMobileSignCodeTask.RegisterType.bindMobile);
						startActivity(intent);
					}else{
						Intent intent = new Intent(LoginActivity.this,MainActivity.class);
						// The bindMobile type extra is also passed to MainActivity here.
						intent.putExtra("type", GetMobileSignCodeTask.RegisterType.bindMobile);
						startActivity(intent);
					}
					setResult(RESULT_OK);
					finish();

				}

			}

			@Override
			public void onTaskFailed(String error, int errorCode) {
			}

			@Override
			public void onTaskCancel() {
			}

			@Override
			public void onTaskLoadMoreComplete(User result) {}
		});
		task.needToast = true;
		task.start();
	}

	@Override
	public void getLoginInfoComplete(SHARE_MEDIA platform, String openid, String access_token) {
		// Platform code for FindRegisteredTask: QQ and QZONE give 3, Sina gives 2 and WeChat gives
		// 6. Any other platform stays 0.
		int plt = 0;
		if (platform == SHARE_MEDIA.QZONE || platform == SHARE_MEDIA.QQ) {
			plt = 3;
		} else if (platform == SHARE_MEDIA.SINA) {
			plt = 2;
		} else if (platform == SHARE_MEDIA.WEIXIN) {
			plt = 6;
		}
		// startTask takes the token first and the openid second, the reverse of this callback's
		// parameter order.
		startTask(access_token, openid, plt);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Refreshing on focus change keeps each clear icon visible only for the focused field
		// while it holds text.
		if(isFinishing())
			return;
		onTextChanged();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_show,R.anim.activity_hide);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

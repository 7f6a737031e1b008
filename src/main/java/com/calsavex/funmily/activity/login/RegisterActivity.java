/*
 * Drives one screen that serves several phone-number account flows: sign-up, password reset or
 * update, and binding or rebinding a mobile number. The RegisterType passed in the intent decides
 * the title, hints and visible views in getTitle. It also decides which request the send-code and
 * submit buttons start. Every text or focus change reruns the no-argument onTextChanged, which
 * copies the four inputs into String fields that the validators and tasks later read. A successful
 * code request starts a 60-second countdown that run() drives by reposting itself on the decor
 * view, and task results update the stored user before the activity finishes.
 */
package com.calsavex.funmily.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsWebActivity;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.socialHandler.BindPhoneNumberTask;
import com.calsavex.funmily.task.socialHandler.BindPhoneNumberTask.BindPhoneNumberRequest;
import com.calsavex.funmily.task.socialHandler.ResetPhoneNumberTask;
import com.calsavex.funmily.task.socialHandler.ResetPhoneNumberTask.ResetPhoneNumberRequest;
import com.calsavex.funmily.task.userHandler.AddUserTask;
import com.calsavex.funmily.task.userHandler.AddUserTask.AddUserRequest;
import com.calsavex.funmily.task.userHandler.GetMobileRegisterCodeTask;
import com.calsavex.funmily.task.userHandler.GetMobileRegisterCodeTask.GetMobileCodeRequest;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask.GetMobileSignCodeRequest;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask.RegisterType;
import com.calsavex.funmily.task.userHandler.MobilePasswordResetTask;
import com.calsavex.funmily.task.userHandler.MobilePasswordResetTask.MobilePasswordResetRequest;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;

/**
 * Serves as its own text watcher, focus listener, countdown Runnable and completion listener for
 * the User-returning tasks (add user and password reset); the bind, rebind and code tasks use
 * anonymous listeners instead.
 */
public class RegisterActivity extends BaseActivity implements TextWatcher, Runnable, OnTaskCompleteListener<User>, OnFocusChangeListener {
	
	/**
	 * Besides returning the title, this configures views for the given type, so it must run after
	 * init has looked the views up; the agreement row is hidden first and only the register case
	 * shows it again. Types not listed get an empty title, and a null type makes the enum switch
	 * throw a NullPointerException.
	 */
	public String getTitle(final RegisterType type) {
		layout_register_agreement.setVisibility(View.GONE);
		switch (type) {
		case register:
			tv_password.setHint("密码     6-16个字符");
			layout_register_agreement.setVisibility(View.VISIBLE);
			
			SpannableString spannableString = new SpannableString("我已同意并阅读虫虫之家用户协议");
			spannableString.setSpan(new ClickableSpan() {
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#2eaac9"));
					ds.setUnderlineText(true);
				}
				public void onClick(View widget) {
					Intent intent = new Intent(RegisterActivity.this, AbsWebActivity.class);
					intent.putExtra("url", Constants.REGISTER_AGREEMENT);
					startActivity(intent);
				}
			}, 7, 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tv_agreement.setText(spannableString);
			// ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
			tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
			// The agreement box starts ticked, and only this flow attaches its click listener, so
			// toggling it is possible only when registering.
			iv_register_agreement.setSelected(true);
			iv_register_agreement.setOnClickListener(this);
			return "注册";
		case resetPassword:
			return "重置密码";
		case updatePassword:
			setBtnTitleRightText("取消");
			// With the back button hidden, the right-hand title button becomes the way out,
			// because onBtnTitleRightClick routes to onBackPressed.
			findViewById(R.id.btn_title_left).setVisibility(View.GONE);
			return "修改密码";
		case bindMobile:
			tv_notify.setVisibility(View.VISIBLE);
			tv_skip.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_title_left).setVisibility(View.GONE);
			tv_password.setHint("密码     6-16个字符");
			return "绑定手机号";
		case bindMobileInSetting:
			tv_notify.setVisibility(View.VISIBLE);
			tv_password.setHint("密码     6-16个字符");
			return "绑定手机号";
		case reBindMobile:
			setBtnTitleRightText("取消");
			findViewById(R.id.btn_title_left).setVisibility(View.GONE);
			tv_password.setHint("密码     6-16个字符");
			return "更换手机号";
		default:
			break;
		}
		return "";
	}

	private EditText tv_username;
	private EditText tv_code;
	private EditText tv_password;
	private EditText tv_repassword;
	private TextView tv_sendcode;
	private TextView tv_submit;
	private View tv_notify;
	private View tv_skip;
	private TextView tv_agreement;
	private View iv_register_agreement;
	private View layout_register_agreement;

	private String username;
	private String code;
	private String password;
	private String repassword;

	/**
	 * Seconds left before another code may be requested. It is reset to 60 on each successful
	 * send, and run decrements before displaying, so the first label shown is "59s".
	 */
	int count = 60;
	private View iv_close;
	private View iv_open_close;
	private View iv_open_close2;

	private RegisterType type;
	/**
	 * Defaults to true when the extra is absent, so a bind flow opens MainActivity unless the
	 * caller says otherwise.
	 */
	private boolean openMainActivity;
	
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_register);
		init();
	}

	private void init() {
		// The intent must carry a "type" extra; everything below branches on it.
		type = (RegisterType) getIntent().getSerializableExtra("type");
		openMainActivity = getIntent().getBooleanExtra("openMainActivity", true);
		
		tv_username = (EditText) findViewById(R.id.tv_username);
		tv_code = (EditText) findViewById(R.id.tv_code);
		tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
		tv_password = (EditText) findViewById(R.id.tv_password);
		tv_repassword = (EditText) findViewById(R.id.tv_repassword);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_notify = findViewById(R.id.tv_notify);
		tv_skip = findViewById(R.id.tv_skip);
		tv_agreement = (TextView) findViewById(R.id.tv_register_agreement);
		iv_register_agreement = findViewById(R.id.iv_register_agreement);
		layout_register_agreement = findViewById(R.id.layout_register_agreement);
		iv_close = findViewById(R.id.iv_close);
		iv_open_close = findViewById(R.id.iv_open_close);
		iv_open_close2 = findViewById(R.id.iv_open_close2);
		
		// getTitle touches the views found above, so it cannot move before those lookups.
		setTitle(getTitle(type));
		initListener();
	}
	
	/**
	 * The clear icons and submit state depend on both text and focus, so the three text fields
	 * that show a clear icon get both a watcher and a focus listener. The code field has only a
	 * watcher.
	 */
	private void initListener() {
		tv_username.addTextChangedListener(this);
		tv_code.addTextChangedListener(this);
		tv_password.addTextChangedListener(this);
		tv_repassword.addTextChangedListener(this);
		
		tv_username.setOnFocusChangeListener(this);
		tv_password.setOnFocusChangeListener(this);
		tv_repassword.setOnFocusChangeListener(this);
		
		tv_submit.setOnClickListener(this);
		tv_sendcode.setOnClickListener(this);
		tv_skip.setOnClickListener(this);
		iv_close.setOnClickListener(this);
		iv_open_close.setOnClickListener(this);
		iv_open_close2.setOnClickListener(this);
	}
	
	public void onBtnTitleRightClick(View v) {
		onBackPressed();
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
		case R.id.iv_open_close2:
			tv_repassword.setText("");
			break;
		case R.id.iv_register_agreement:
			iv_register_agreement.setSelected(!iv_register_agreement.isSelected());
			break;
		case R.id.tv_sendcode:
			// Requests are blocked while the label shows a countdown, since the label matches the
			// initial text only when no countdown is running. username is null until the first
			// edit, and TextUtils.isEmpty treats that as empty.
			if (checkMobile() && tv_sendcode.getText().toString().equals("获取验证码")) {
				sendCode(username);
			}
			break;
		// The skip button is only made visible for bindMobile. There it clears the global bind
		// check and may open MainActivity before finishing.
		case R.id.tv_skip:
			if (type == RegisterType.bindMobile) {
				Constants.checkHasBindPhone = false;
				
				if(openMainActivity){
					startActivity(new Intent(this, MainActivity.class));
					setResult(RESULT_OK);
				}
			}
			finish();
			break;
		case R.id.tv_submit:
			// Submit stays inert until onTextChanged has marked it selected, which needs all four
			// fields to be non-empty.
			if (!tv_submit.isSelected()) return;
			// Short-circuit order means at most one error toast: the phone number is checked
			// first, then the code and passwords.
			if (checkMobile() && checkOther()) {
				if (type == RegisterType.register) {
					if (!iv_register_agreement.isSelected()) {
						ToastUtil.showErrorToast("请同意虫虫之家协议");
					} else {
						registerTask(username, password, code);
					}
				} else if (type == RegisterType.bindMobile || type == RegisterType.bindMobileInSetting) {
					bindPhoneTask(username, password, code);
				} else if (type == RegisterType.reBindMobile) {
					resetPhoneNumberTask(username, password, code);
				} else if (type == RegisterType.resetPassword || type == RegisterType.updatePassword) {
					passwordResetTask(username, password, code);
				}
			}
			break;
		}
	}
	
	private boolean checkMobile() {
		if (TextUtils.isEmpty(username)) {
			ToastUtil.showErrorToast("请输入手机号码");
			return false;
		} else if (!StringUtil.isMobile(username)) {
			ToastUtil.showErrorToast("手机号不合法");
			return false;
		}
		return true;
	}

	
	/**
	 * Checks run in the order code, then password length, then match. Length must be 6 to 16
	 * inclusive: "12345" fails and a 16-character password passes. Clearing both password fields
	 * fires afterTextChanged, which deselects submit again.
	 */
	private boolean checkOther() {
		if (TextUtils.isEmpty(code)) {
			ToastUtil.showErrorToast("请输入验证码");
			return false;
		} else if (password == null || password.length() < 6 || password.length() > 16) {
			ToastUtil.showErrorToast("密码不符合规则，请重新输入");
			tv_password.setText("");
			tv_repassword.setText("");
			return false;
		} else if (!password.equals(repassword)) {
			ToastUtil.showErrorToast("两次密码输入不一致，请重新输入");
			tv_password.setText("");
			tv_repassword.setText("");
			return false;
		}
		return true;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * All four fields share this watcher, so any edit refreshes the whole form state at once.
	 */
	public void afterTextChanged(Editable s) {
		onTextChanged();
	}

	/**
	 * Re-reads every field rather than only the changed one, because submit state depends on all
	 * four. Each clear icon shows only while its field is non-empty and focused.
	 */
	private void onTextChanged() {
		username = tv_username.getText().toString();
		code = tv_code.getText().toString();
		password = tv_password.getText().toString();
		repassword = tv_repassword.getText().toString();

		if (username.length() > 0 && code.length() > 0 && password.length() > 0 && repassword.length() > 0) {
			tv_submit.setSelected(true);
		} else {
			tv_submit.setSelected(false);
		}
		
		if(username.length() > 0 && tv_username.hasFocus()){
			iv_close.setVisibility(View.VISIBLE);
		} else {
			iv_close.setVisibility(View.GONE);
		}
		
		if(password.length() > 0 && tv_password.hasFocus()){
			iv_open_close.setVisibility(View.VISIBLE);
		} else {
			iv_open_close.setVisibility(View.GONE);
		}
		
		if(repassword.length() > 0 && tv_repassword.hasFocus()){
			iv_open_close2.setVisibility(View.VISIBLE);
		} else {
			iv_open_close2.setVisibility(View.GONE);
		}
	}
	
	private void sendCode(String username) {
		// Registration asks the register-code endpoint; every other type asks the sign-code
		// endpoint and passes the type along.
		if (type == RegisterType.register) {
			GetMobileCodeRequest request = new GetMobileCodeRequest(username);
			GetMobileRegisterCodeTask task = new GetMobileRegisterCodeTask(this, request, new OnTaskCompleteListener<Boolean>() {
				public void onTaskCancel() {

				}

				public void onTaskComplete(Boolean isOk) {
					if (!isFinishing()) {
						if (isOk) {
							tv_sendcode.setEnabled(false);
							count = 60;
							// Calling run directly shows the first tick at once; later ticks are
							// posted one second apart.
							RegisterActivity.this.run();
							ToastUtil.showOkToast("短信已发送");
						}
					}
				}

				public void onTaskFailed(String errorMsg, int errorCode) {

				}

				public void onTaskLoadMoreComplete(Boolean t) {

				}
			});
			task.needToast = true;
			task.start();
		} else {
			GetMobileSignCodeRequest request = new GetMobileSignCodeRequest(username, type);
			GetMobileSignCodeTask task = new GetMobileSignCodeTask(this, request, new OnTaskCompleteListener<Boolean>() {
				public void onTaskCancel() {

				}

				public void onTaskComplete(Boolean isOk) {
					if (!isFinishing()) {
						if (isOk) {
							tv_sendcode.setEnabled(false);
							count = 60;
							RegisterActivity.this.run();
							ToastUtil.showOkToast("短信已发送");
						}
					}
				}

				public void onTaskFailed(String errorMsg, int errorCode) {

				}

				public void onTaskLoadMoreComplete(Boolean t) {

				}
			});
			task.needToast = true;
			task.start();
		}
	}

	/**
	 * removeCallbacks ensures only one tick is ever pending, even if run is called again
	 * mid-countdown. Trace: after a send, count=60 and the label shows "59s"; 59 further ticks
	 * later count reaches 0, so the label resets and the button is re-enabled. Once the activity
	 * is finishing, the chain stops.
	 */
	public void run() {
		if(isFinishing())return;
		if (tv_sendcode != null) {
		getDecorView().removeCallbacks(this);
		count--;
		if (count <= 0) {
			tv_sendcode.setText("获取验证码");
			tv_sendcode.setEnabled(true);
			return;
		}
		tv_sendcode.setText(count + "s");
		getDecorView().postDelayed(this, 1000);
		}
	}
	
	/**
	 * The result arrives in this activity's onTaskComplete(User), which handles it according to
	 * type.
	 */
	private void registerTask(String username, String password, String code) {
		AddUserRequest request = new AddUserRequest(username, password, code);
		AddUserTask task = new AddUserTask(this, request, this);
		task.needToast = true;
		task.start();
	}

	private void passwordResetTask(String username, String password, String code) {
		MobilePasswordResetRequest request = new MobilePasswordResetRequest(username, password, code);
		MobilePasswordResetTask task = new MobilePasswordResetTask(this, request, this);
		task.needToast = true;
		task.start();
	}
	
	/**
	 * Requires a logged-in user in Constants, whose uid identifies the account to bind. On
	 * success, the cached user takes the submitted number as accountName, is marked bound and is
	 * saved through a helper that is closed right after. MainActivity opens only for the
	 * bindMobile flow with openMainActivity set.
	 */
	private void bindPhoneTask(final String username, final  String password, String code) {
		final BindPhoneNumberRequest request = new BindPhoneNumberRequest(Constants.getUser().getUid(), username, password, code);
		BindPhoneNumberTask task = new BindPhoneNumberTask(this, request, new OnTaskCompleteListener<Boolean>() {
			public void onTaskCancel() {
			}

			public void onTaskComplete(Boolean t) {
				if (t && !isFinishing()) {
					User u = Constants.getUser();
					u.accountName = request.accountName;
					u.isPhoneNumberBinded = 1;
					UserDbHelper helper = new UserDbHelper();
					helper.save(u, false);
					helper.close();
					ToastUtil.showOkToast("绑定成功");
					if(type == RegisterType.bindMobile && openMainActivity){
						Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
						startActivity(intent);
					}
					setResult(RESULT_OK);
					finish();
				}
			}

			public void onTaskFailed(String errorMsg, int errorCode) {

			}

			public void onTaskLoadMoreComplete(Boolean t) {

			}
		});
		task.needToast = true;
		task.start();
	}
	
	/**
	 * Same update as binding, except it never opens MainActivity; it just returns RESULT_OK to the
	 * caller.
	 */
	private void resetPhoneNumberTask(final String username, final  String password, String code) {
		final ResetPhoneNumberRequest request = new ResetPhoneNumberRequest(Constants.getUser().getUid(), username, password, code);
		ResetPhoneNumberTask task = new ResetPhoneNumberTask(this, request, new OnTaskCompleteListener<Boolean>() {
			public void onTaskCancel() {
			}

			public void onTaskComplete(Boolean t) {
				if (t && !isFinishing()) {
					User u = Constants.getUser();
					u.accountName = request.accountName;
					u.isPhoneNumberBinded = 1;
					UserDbHelper helper = new UserDbHelper();
					helper.save(u, false);
					helper.close();
					ToastUtil.showOkToast("绑定成功");
					setResult(RESULT_OK);
					finish();
				}
			}

			public void onTaskFailed(String errorMsg, int errorCode) {

			}

			public void onTaskLoadMoreComplete(Boolean t) {

			}
		});
		task.needToast = true;
		task.start();
	}

	/**
	 * For bindMobile, back behaves like skip: it clears the global bind check and may open
	 * MainActivity. Unlike skip, it never sets RESULT_OK.
	 */
	public void onBackPressed() {
		if (type == RegisterType.bindMobile) {
			Constants.checkHasBindPhone = false;
			if(openMainActivity){
				startActivity(new Intent(this, MainActivity.class));
			}
			finish();
		} else {
			super.onBackPressed();
		}
	}


	public void onTaskCancel() {

	}

	/**
	 * A null user or a finishing activity is ignored, and the screen stays open. Registration
	 * saves the user, calls mettingCallLogin and continues to profile setup. A reset with no
	 * nickname only caches the user and also goes to profile setup; otherwise it saves, calls
	 * mettingCallLogin and opens MainActivity. updatePassword just returns RESULT_OK.
	 */
	public void onTaskComplete(User t) {
		if (!isFinishing() && t != null) {
			if (type == RegisterType.register) {
				UserDbHelper.saveUser(t);
				MApplication.getInstance().mettingCallLogin();
				ToastUtil.showOkToast("注册成功");
				startActivity(new Intent(this, UserInfoSettingActivity.class));
			} else if(type == RegisterType.resetPassword){
				ToastUtil.showOkToast("重置密码成功");
				if(TextUtils.isEmpty(t.nickName)){
					Constants.setUser(t);
					startActivity(new Intent(this, UserInfoSettingActivity.class));
				} else {
					UserDbHelper.saveUser(t);
					MApplication.getInstance().mettingCallLogin();
					startActivity(new Intent(this, MainActivity.class));
				}
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onTaskFailed(String errorMsg, int errorCode) {

	}

	public void onTaskLoadMoreComplete(User t) {

	}

	/**
	 * Focus alone can change clear-icon visibility without any text edit, so the shared refresh
	 * runs here too.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if(!isFinishing()){
			onTextChanged();
		}
	}
}

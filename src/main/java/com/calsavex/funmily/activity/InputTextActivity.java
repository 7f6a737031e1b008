/*
 * A text entry screen is set up entirely from intent extras: title, initial text, line count,
 * length limit, validation type, description, error message and two mode flags. The save button is
 * enabled only while the text differs from the original and is not blank. On save, the trimmed
 * text is checked against the selected pattern. It is then either checked by
 * JudgePlayerMagicIdTask, used to enter a chat room to test its occupancy, or returned directly.
 * Every success path ends in setResult(String), which returns the text and an isChange flag and
 * finishes.
 */
package com.calsavex.funmily.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.task.myMsgHandler.JudgePlayerMagicIdTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入文字Activity
 */
public final class InputTextActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Chooses the pattern check run on save; a null inputType skips validation.
	 */
	public enum InputType {
		NUMBER, NUMBER_ALPHA, EEMOJ
	}
	/**
	 * Taken from the application context, so it is available at field initialisation, before
	 * onCreate.
	 */
	private final InputMethodManager imm = (InputMethodManager) MApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

	private EditText editText;
	private View iv_close;
	private String desc;
	private TextView tvDesc;
	private TextView tv_content_size;
	private TextView btn_title_rigth;
	private int minLines, maxLength;
	private InputType inputType;

	private boolean isMagicId = false; // 是否是虫虫号
	private boolean isSearchRoom = false; // 是否是搜索直播间名
	/**
	 * Used with matches(), so the whole string must be digits: "123" passes, "12a" is rejected.
	 */
	private Pattern mPatternNumber = Pattern.compile("^[0-9]+");
	/**
	 * Letters, digits and underscore only, again matched against the whole string.
	 */
	private Pattern mPattern2 = Pattern.compile("^[a-zA-Z0-9_]+");
	/**
	 * Used with find(), so any single listed punctuation mark or whitespace character rejects the
	 * text; "a b" fails because of the inner space.
	 */
	private Pattern mPtternEmoj = Pattern.compile("[`~!@#$%^&*+=\":,./\\{}()?';\\[\\]。！￥……（）——|、“”：；‘’？，。《》€\\s]");
	/**
	 * Kept so onBackPressed can abort a chat room entry that is still pending.
	 */
	private AbortableFuture<EnterChatRoomResultData> enterRequest;

	/**
	 * The original text; it is compared with the current text for button state and for isChange.
	 */
	private String oldStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_text_layout);
		overridePendingTransition(com.calsavex.funmily.R.anim.in_bottom_to_up,com.calsavex.funmily.R.anim.hold);

		init();
		initListeners();
		// Shows the keyboard 500 ms after creation rather than at once.
		getWindow().getDecorView().postDelayed(new Runnable() {// 延迟弹出键盘

			@Override
			public void run() {
				imm.showSoftInput(editText, 0);
			}
		}, 500);
	}

	private void init() {
		editText = (EditText) findViewById(android.R.id.edit);
		tvDesc = (TextView) findViewById(R.id.tv_desc);
		iv_close = findViewById(R.id.iv_close);
		tv_content_size = (TextView) findViewById(R.id.tv_content_size);
		btn_title_rigth = (TextView) findViewById(R.id.btn_title_right);
		btn_title_rigth.setPressed(false);
		// The button stays disabled until afterTextChanged sees a real change.
		btn_title_rigth.setEnabled(false);
		setTitle(getIntent().getStringExtra("title"));
		isMagicId = getIntent().getBooleanExtra("isMagicId", false);
		isSearchRoom = getIntent().getBooleanExtra("isSearchRoom", false);
		// The default of 1 gives a single line with a clear button; larger values give multiple
		// lines with a length counter.
		minLines = getIntent().getIntExtra("minLines", 1); // 多行输入
		// The default of -1 means no limit, so no filter, hint or counter text is set.
		maxLength = getIntent().getIntExtra("maxLength", -1);
		oldStr = getIntent().getStringExtra("text") == null ? "" : getIntent().getStringExtra("text");
		editText.setText(oldStr);
		if (minLines == 1) {
			editText.setSingleLine(); // 单行输入
		} else {
			editText.setMinLines(minLines);
			tv_content_size.setVisibility(View.VISIBLE);
			if(maxLength>0){
				// For example, "abc" with maxLength 20 shows "3/20".
				tv_content_size.setText(oldStr.length() + "/" + maxLength);
			}
		}

		if (maxLength > 0) {
			editText.setHint("最多输入"+maxLength+"个字符");
		}

		if (getIntent().getSerializableExtra("inputType") != null) {
			inputType = (InputType) getIntent().getSerializableExtra("inputType");
		}
		Editable text = editText.getText();
		// Places the cursor at the end of the initial text.
		Selection.setSelection(text, text.length());

		if (isSearchRoom) {
			setBtnTitleRightText("完成");
			editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		} else {
			setBtnTitleRightText("保存");
		}

		desc = getIntent().getStringExtra("desc");
		if(!TextUtils.isEmpty(desc)){
			tvDesc.setVisibility(View.VISIBLE);
			tvDesc.setText(desc);
		}
	}

	private void initListeners() {
		findViewById(com.calsavex.funmily.R.id.btn_title_right).setOnClickListener(this);
		iv_close.setOnClickListener(this);
		if(maxLength>0){
			// LengthFilter cuts input to maxLength characters, matching the counter.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		editText.addTextChangedListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,com.calsavex.funmily.R.anim.out_up_to_bottom);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case com.calsavex.funmily.R.id.btn_title_right:
			// Trimmed before validation, so leading and trailing spaces never trigger the EEMOJ
			// check.
			final String newStr = editText.getText().toString().trim();
			if (inputType != null) {
				switch (inputType) {
				case EEMOJ:
					Matcher eEmoj = mPtternEmoj.matcher(newStr);
					if(eEmoj.find()){
						String error = getIntent().getStringExtra("errorMsg");
						// Without an errorMsg extra, the text is rejected silently.
						if(!TextUtils.isEmpty(error))
							ToastUtil.showOkToast(error);
						return;
					}
					break;
				case NUMBER:
					Matcher m = mPatternNumber.matcher(newStr);
					if (!m.matches()) {
						ToastUtil.showOkToast("输入不合法,只能包含数字");
						return;
					}
					break;

				case NUMBER_ALPHA:
					Matcher m2 = mPattern2.matcher(newStr);
					if (!m2.matches()) {
						ToastUtil.showOkToast("输入不合法");
						return;
					}
					break;

				default:
					break;
				}

			}

			// isMagicId takes precedence over isSearchRoom; with neither set, the text is returned
			// at once.
			if (isMagicId) {
				JudgePlayerMagicIdTask.JudePlayerMagicIdRequest request = new JudgePlayerMagicIdTask.JudePlayerMagicIdRequest(newStr, Constants.getUser().uid);
				new JudgePlayerMagicIdTask(InputTextActivity.this, request, new OnTaskCompleteListener<Boolean>() {

					@Override
					public void onTaskLoadMoreComplete(Boolean enstity) {
					}

					@Override
					public void onTaskFailed(String msg, int code) {
						// Only code 802 shows a dialog; any other failure leaves the screen open
						// with no message.
						if (code == 802) {
							AlertDialog.Builder builder = new AlertDialog.Builder(InputTextActivity.this);
							builder.setMessage("该虫虫号已存在,换一个试试");
							builder.setPositiveButton("确定", null);
							builder.show();
						}
					}

					@Override
					public void onTaskComplete(Boolean enstity) {
						setResult(newStr);
					}

					@Override
					public void onTaskCancel() {
					}
				}).start();
			} else if (isSearchRoom) {
				// A broken network aborts; only a logged-in state tries to enter, and any other
				// state shows a toast.
				StatusCode status = NIMClient.getStatus();
				if (status.getValue() ==  StatusCode.NET_BROKEN.getValue()) {
					ToastUtil.showErrorToast("网络异常");
					return;
				}

				if (status.getValue()  == StatusCode.LOGINED.getValue()) {
					// The typed text is used as the room id.
					EnterChatRoomData roomRequest = new EnterChatRoomData(newStr);
					enterRequest = NIMClient.getService(ChatRoomService.class).enterChatRoom(roomRequest);
					enterRequest.setCallback(new RequestCallback<EnterChatRoomResultData>() {

						@Override
						public void onSuccess(EnterChatRoomResultData result) {
							if(!InputTextActivity.this.isFinishing()){
								// 5 or more online users makes it leave the room and refuse; 4 or
								// fewer returns the id.
								if(result.getRoomInfo().getOnlineUserCount()>4){
									NIMClient.getService(ChatRoomService.class).exitChatRoom(newStr);
									ToastUtil.showErrorToast("房间人数已满");
								}else
									setResult(newStr);
							}
						}

						@Override
						public void onFailed(int code) {
							if (code == 13003) {
								ToastUtil.showErrorToast("你已被拉入黑名单，不能再进入");
							} else if (code == 404) {
								ToastUtil.showErrorToast("该聊天室不存在");
							} else {
								ToastUtil.showErrorToast("enter chat room failed, code=" + code);
							}
						}

						@Override
						public void onException(Throwable exception) {
							exception.printStackTrace();
							ToastUtil.showErrorToast("enter chat room exception, e=" + exception.getMessage());
						}
					});
				} else {
					 ToastUtil.showErrorToast("登录状态异常,请稍后搜索") ;
				}
			} else {
				setResult(newStr);
			}
			break;
		case com.calsavex.funmily.R.id.iv_close:
			editText.setText("");
			break;
		default:
			break;
		}
	}


	/**
	 * isChange compares the trimmed text with oldStr: an original "abc" against a typed " abc "
	 * gives false.
	 */
	public void setResult(String newStr) {
		Intent data = new Intent();
		data.putExtra("text", newStr);
		data.putExtra("isChange", !oldStr.equals(newStr));
		this.setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Single-line mode toggles the clear button, and multi-line mode updates the counter.
		if (minLines == 1) {
			if (editText.length() > 0){
				iv_close.setVisibility(View.VISIBLE);
			}else
				iv_close.setVisibility(View.GONE);
		}else{
			if(maxLength>0){
				tv_content_size.setText(editText.getText().length()+"/"+maxLength);
			}
		}
		
		// Uses the untrimmed text, so "abc " against "abc" enables the button, yet setResult
		// reports isChange false.
		if(s.toString().equals(oldStr)||s.toString().trim().length()==0){
			btn_title_rigth.setEnabled(false);
			btn_title_rigth.setPressed(false);
		}else{
			btn_title_rigth.setEnabled(true);
			btn_title_rigth.setPressed(true);
		}
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Aborts a pending room entry so its callback does not act after leaving.
		if (enterRequest != null) {
			enterRequest.abort();
			enterRequest = null;
		}
	}
}

/*
 * Lets a signed-in user edit their nickname, gender and head image, then saves them through
 * EditPlayerTask. Typing and picks from the gender menu both lead to onTextChanged(). It copies
 * the two fields into username and gender and selects the submit view only when neither is empty;
 * that selected state decides whether submit does anything. A picked photo goes from PhotoManager
 * to onGetPhoto, which uploads it with WSUploadController, and onGetUploadUrl keeps the returned
 * URL in headurl for the next submit. When the task succeeds, the request values go into the
 * cached User, which is written to the database before the screen opens MainActivity and finishes.
 */
package com.calsavex.funmily.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.WSUploadController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.userHandler.EditPlayerTask;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//用户信息设置界面
public class UserInfoSettingActivity extends BaseActivity implements
		TextWatcher,
		PhotoManager.OnGetPhotoListener, OnTaskCompleteListener<Boolean>, WSUploadController.onGetUploadUrlListener {
	private TextView tv_gender;
	private ImageView iv_head;
	private EditText tv_username;
	private TextView tv_submit;

	private String username;
	private String gender;
	/**
	 * Read from the "openLogin" intent extra; when true, leaving with back also opens
	 * LoginActivity.
	 */
	private boolean openLogin;
	private User user;
	/**
	 * Remote URL of the uploaded head image; stays null until onGetUploadUrl receives at least one
	 * URL, and is sent as-is on submit.
	 */
	private String headurl;
	/**
	 * Local photo file kept from onGetPhoto so onGetUploadUrl can rename it after the upload.
	 */
	private File file;

	private PhotoManager photoManager;

	private EditPlayerTask.EditPlayerRequest request;
	private WSUploadController wsUpload;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_settinginfo);
		init();
	}

	private void init() {
		user = Constants.getUser();
		// Without a cached user there is nothing to edit, so the screen closes before any view is
		// bound; the return keeps initListener and initData from running.
		if (user == null) {
			setHasFinishAnimation(true);
			finish();
			return;
		}

		openLogin = getIntent().getBooleanExtra("openLogin", false);
		setTitle("个人资料设置");
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_username = (EditText) findViewById(R.id.tv_username);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		photoManager = new PhotoManager(this);
		initListener();
		initData();
	}

	private void initListener() {
		photoManager.setOnGetPhotoListener(this);
		photoManager.isNeedCut = true;
		iv_head.setOnClickListener(this);
		tv_gender.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		tv_username.addTextChangedListener(this);
	}

	private void initData() {
		if (!TextUtils.isEmpty(user.headImgPath)) {
			AsyncImageManager.downloadAsync(iv_head, user.headImgPath,
					R.drawable.btn_head);
		}
		username = user.nickName;
		// A gender value of 1 shows 男; any other value, including 0, shows 女.
		gender = user.gender == 1 ? "男" : "女";
		tv_username.setText(username);
		tv_gender.setText(gender);
		// Runs the same check as typing, so the submit view starts selected when the loaded
		// nickname and gender are both non-empty.
		onTextChanged();
	}

	@Override
	public void onBtnTitleRightClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The base class handles back first; LoginActivity is started afterwards, only when this
		// screen was opened with openLogin.
		super.onBackPressed();
		if (openLogin) {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_head:
			showMenuDialog(v);
			break;
		case R.id.tv_gender:
			showMenuDialog(v);
			break;
		case R.id.tv_submit:
			// The selected state is the enable flag, so a tap with an empty nickname or gender
			// does nothing.
			if (!tv_submit.isSelected()) {
				return;
			}
			settingUserInfo(headurl, username, gender);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {
		// Group 0 is the photo source (item 0 camera, item 1 album) and group 1 is gender;
		// onMemuDialogItemSelected dispatches on these same group and item ids.
		switch (view.getId()) {
		case R.id.iv_head:
			dialog.add(0, 0, "拍照");
			dialog.add(0, 1, "从手机相册选择");
			break;
		case R.id.tv_gender:
			dialog.add(1, 0, "男");
			dialog.add(1, 1, "女");
			break;
		default:
			break;
		}
	}

	@Override
	public void onMemuDialogItemSelected(View v, CharSequence title,
			int groupId, int id, int index) {
		switch (groupId) {
		case 0:
			if (id == 0) {
				photoManager.cameraGet();
			} else if (id == 1) {
				photoManager.albumGet();
			}
			break;
		case 1:
			// The chosen menu title becomes the gender text, and onTextChanged() then copies it
			// into gender for submission.
			tv_gender.setText(title);
			onTextChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		onTextChanged();
	}

	/**
	 * Shared by afterTextChanged and the gender menu, so username and gender always mirror the two
	 * views when submit is tapped.
	 */
	private void onTextChanged() {
		username = tv_username.getText().toString();
		gender = tv_gender.getText().toString();

		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(gender)) {
			tv_submit.setSelected(true);
		} else {
			tv_submit.setSelected(false);
		}
	}

	@Override
	public void onGetPhoto(File path, int width, int height) {
		if (path != null && path.exists()) {
			LogUtil.d("photoSize", "width:" + width + " height:" + height);
			this.file = path;
			if (wsUpload == null) {
				wsUpload = new WSUploadController(this);
			}
			ArrayList<String> paths = new ArrayList<>();
			paths.add(path.getPath());

			// Builds a '#'-joined list of file extensions, one per path: for "/sd/a.jpg" the loop
			// gives "#jpg" and the leading '#' is removed to give "jpg". With no dot, lastIndexOf
			// returns -1 and the whole path is kept.
			String extension = "";
			for (int i = 0; i < paths.size(); i++) {
				String oldPath = paths.get(i);
				extension += 	"#" +
								oldPath.substring(oldPath.lastIndexOf(".") + 1);
			}
			if (extension.length() > 1) {
				extension = extension.substring(1);
			}
			// The upload result arrives asynchronously in onGetUploadUrl through the listener
			// passed to WSUploadController.
			wsUpload.uploadFile(paths, null, Constants.getUser().getUid(), extension);
		}
	}

	@Override
	public void onGetTokenFail() {

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void settingUserInfo(String imageOriLocalPath, String nickName, String gender) {
		// The request is kept in a field because onTaskComplete reads its values back after the
		// task finishes.
		request = new EditPlayerTask.EditPlayerRequest(	imageOriLocalPath, nickName, gender);		
		EditPlayerTask task = new EditPlayerTask(this, request, this);
		task.needToast = true;
		task.start();
	}

	@Override
	public void onTaskCancel() {
	}

	@Override
	public void onTaskFailed(String errCode, int taskId) {
	}

	@Override
	public void onTaskComplete(Boolean success) {
		// An empty nickname or head path in the request leaves the stored value unchanged, while
		// gender is always overwritten.
		if (success && request != null) {
			if(!TextUtils.isEmpty(request.nickName)){
				user.nickName = request.nickName;
			}
			if(!TextUtils.isEmpty(request.headImgPath)){
				user.headImgPath = request.headImgPath;
			}
			user.gender = request.gender;
			UserDbHelper helper = new UserDbHelper();
			helper.save(user, false);
			helper.close();
			ToastUtil.showOkToast("保存成功");
			startActivity(new Intent(this, MainActivity.class));
			// The caller receives RESULT_OK with an "isSccuess" extra set to true before the
			// screen finishes.
			setResult(RESULT_OK, new Intent().putExtra("isSccuess", true));
			finish();
		}
	}

	@Override
	public void onTaskLoadMoreComplete(Boolean success) {
	}

	@Override
	public void onGetUploadUrl(List<String> urlList, String path) {
		if(urlList != null && urlList.size() > 0){
			headurl = urlList.get(0);
			// Before the image view loads the URL, the local photo is renamed to the filename
			// FileUtil.urlToFilename derives from that URL.
			String filePath = FileUtil.urlToFilename(headurl);
			FileUtil.renameTo(file, new File(filePath));
			AsyncImageManager.downloadAsync(iv_head, headurl, R.drawable.btn_head);
		}
	}

}

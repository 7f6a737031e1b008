/*
 * A full-screen viewer shows one image passed in the intent, and can let the user replace it with
 * their head picture. The image arrives as a File, a drawable id or a String, and is shown from
 * local storage where possible; otherwise it is downloaded while a spinner sits on the decor view.
 * With editing on, a menu leads to the camera or the album through PhotoManager, and the returned
 * file is uploaded through WSUploadController. The upload URL then feeds ModifyPlayerPropertyTask,
 * whose completion updates the cached user, pushes the head to the box, renames the local file and
 * returns the URL to the caller.
 */
package com.calsavex.funmily.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.WSUploadController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.family.UpdateBoxHeadTask;
import com.calsavex.funmily.task.myMsgHandler.ModifyPlayerPropertyTask;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 可编辑的图片选择浏览
 */
public class ImageBrowserActivity extends BaseActivity implements PhotoManager.OnGetPhotoListener, WSUploadController.onGetUploadUrlListener, OnTaskCompleteListener<Boolean> {
	/**
	 * Intent extra key whose value may be a File, an Integer drawable id or a String; setBigImage
	 * checks for each.
	 */
	public static final String KEY_IMAGE_BIG = "image_big";
	/**
	 * Boolean extra; when it is absent, needEdit keeps its default of true and the change button
	 * shows.
	 */
	public static final String KEY_NEED_EDIT = "KEY_NEED_EDIT";
	public static final String INTENT_EXTRA_IS_CHILDREN = "intent_extra_is_children";
	
	private ImageView touch_view;
	private Button btn_change_image;
	private final PhotoManager photoManager = new PhotoManager(ImageBrowserActivity.this);
	private WSUploadController wsUpload;
	private File file; //头像文件
	private String headurl = null; // 获取到网络上传的头像地址
	/**
	 * Static so the anonymous failure listener in updateBoxHead can reach the running task and
	 * restart it; each call replaces it.
	 */
	public static UpdateBoxHeadTask task;
	private boolean needEdit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setFullScreen(true);
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
		setContentView(R.layout.activity_base_imge_layout);
		
		photoManager.setOnGetPhotoListener(this);
		photoManager.isNeedCut = true;
		
		touch_view = (ImageView) findViewById(R.id.touch_view);
		touch_view.setOnClickListener(this);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) touch_view.getLayoutParams();
		// Sets height and width to the screen width, making the preview a screen-wide square.
		lp.height = lp.width = DipUtil.getScreenWidth();
		touch_view.requestLayout();
		btn_change_image = (Button) findViewById(R.id.btn_change_image);
		btn_change_image.setOnClickListener(this);
		
		Object extra = getIntent().getExtras().get(KEY_NEED_EDIT);
		if (extra != null) {
			needEdit = (Boolean) extra;
		}
		if (needEdit) {
			btn_change_image.setVisibility(View.VISIBLE);
		} else {
			btn_change_image.setVisibility(View.GONE);
		}
		Object bundleExtra = getIntent().getExtras().get(KEY_IMAGE_BIG);
		if (bundleExtra != null) {
			// True means the image was already shown locally, so neither the spinner nor the
			// download is needed; a String with no matching local file falls through to the
			// download below.
			if (setBigImage(bundleExtra)) return;
		}
		
		int size = DipUtil.getIntDip(30);
		final ProgressBar progressBar = new ProgressBar(ImageBrowserActivity.this);
		FrameLayout.LayoutParams pLp = new FrameLayout.LayoutParams(size, size);
		pLp.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(pLp);
		
		ViewGroup decor = getDecorView();
		if (decor != null) {
			decor.addView(progressBar);
		}
		
		if (bundleExtra != null && bundleExtra instanceof String) {
			String url = (String) bundleExtra;
			if (!StringUtil.isEmpty(url)) {
				AsyncImageManager.downloadAsync(touch_view, url, R.drawable.yidiangequ_head, new AsyncImageListener() {
					
					@Override
					public void onLoadBegin() {
					}
					
					@Override
					public boolean onLoadFinish(ImageView view, Bitmap bit) {
						// Removes the spinner only while the activity is still alive.
						if (!isFinishing()) {
							ViewGroup decor = (ViewGroup) getWindow().getDecorView();
							if (decor != null) {
								decor.removeView(progressBar);
								return true;
							}
						}
						return false;
					}
				}, false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.touch_view:
			// Tapping the image closes the viewer.
			finish();
			break;
		
		case R.id.btn_change_image:
			showMenuDialog(v);
			break;
		}
	}
	
	@Override
	public void onCreateMenuDialog(ContextMenuDialog menu, View v) {
		super.onCreateMenuDialog(menu, v);
		// Group 0, item 0 is the camera and item 1 the album; onMemuDialogItemSelected matches on
		// these ids.
		menu.add(0, 0, "拍照");
		menu.add(0, 1, "从手机相册中选择");
	}
	
	@Override
	public void onMemuDialogItemSelected(View view, CharSequence title,
			int groupId, int itemId, int position) {
		super.onMemuDialogItemSelected(view, title, groupId, itemId, position);
		if (groupId == 0) {
			switch (itemId) {
			case 0:
				photoManager.cameraGet();
				break;
			case 1:
				photoManager.albumGet();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
	}
	
	/**
	 * Returns true when the image could be shown without a download: a File by its path, an
	 * Integer as a resource, or a String mapped by FileUtils.getMediaUrl and found on disk. It
	 * returns false when there is no SD card, the mapped url is empty, or no file exists.
	 */
	private boolean setBigImage(Object bundleExtra) {
		ImageView preView = touch_view;
		if (bundleExtra instanceof File) {
			AsyncImageManager.loadFromSdcard(preView, ((File)bundleExtra).getPath(), 0, 0);
			return true;
		} else if (bundleExtra instanceof Integer) {
			preView.setImageResource((Integer) bundleExtra);
			return true;
		} else if (bundleExtra instanceof String) {
			if (!AbsApplication.hasSdCard()) return false;
			File file = null;
			String url = FileUtils.getMediaUrl((String) bundleExtra);
			if (!StringUtil.isEmpty(url)) {
				// Tries the cache filename derived from the url first, then the url itself as a
				// plain path.
				file = new File(FileUtil.urlToFilename(url));
				if (!file.exists()) file = new File(url);
				if (file != null && file.exists()) {
					AsyncImageManager.loadFromSdcard(preView, file.getPath(), 0, 0);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onGetPhoto(File mfile, int width, int height) {
		// A null or missing file is ignored and nothing is uploaded.
		if (mfile != null && mfile.exists()) {
			this.file = mfile; //头像文件
			LogUtil.d("photoSize", "width:"+width+" height:"+height);
			if (wsUpload == null) {
				wsUpload = new WSUploadController(this);
			}
			ArrayList<String> files = new ArrayList<String>();
			files.add(mfile.getPath());
			String fileSuffix = "";
			for (int i = 0; i < files.size(); i++) {
				String path = files.get(i);
				// Builds "#ext" per path, then drops the leading '#'; "/x/a.jpg" gives "#jpg",
				// then "jpg". A path with no dot has lastIndexOf -1, so the whole path becomes the
				// suffix.
				fileSuffix += "#" + path.substring(path.lastIndexOf(".") + 1);
			}
			if (fileSuffix.length() > 1) 
				fileSuffix = fileSuffix.substring(1);
			// The uploaded URLs come back through onGetUploadUrl.
			wsUpload.uploadFile(files, null, Constants.getUser().getUid(), fileSuffix);
		}
	}

	@Override
	public void onGetUploadUrl(List<String> destImg, String videoImg) {
		// Only the first uploaded URL is used as the head address.
		if (destImg != null && destImg.size() > 0) {
			headurl = destImg.get(0); //头像网络地址
			modifyPlayProperty(headurl); //修改属性  （头像）
		}
	}
	
	@Override
	public void onGetTokenFail() {
		
	}
	
	/**
	 * 修改玩家头像属性
	 */
	public void modifyPlayProperty(String url) {
		ModifyPlayerPropertyTask.SendKeyType skeytype = ModifyPlayerPropertyTask.SendKeyType.head;
		// Completion of this request calls back into this activity's onTaskComplete.
		ModifyPlayerPropertyTask.ModifyPlayerPropertyRequest request = new ModifyPlayerPropertyTask.ModifyPlayerPropertyRequest(skeytype, url, Constants.getUser().uid);
		ModifyPlayerPropertyTask task = new ModifyPlayerPropertyTask(ImageBrowserActivity.this, request, ImageBrowserActivity.this);
		task.start();
	}

	@Override
	public void onTaskComplete(Boolean result) {
		//更新玩家属性完成
		if(!ImageBrowserActivity.this.isFinishing()){
			setHasFinishAnimation(true);
			User user = Constants.getUser();
			if (user != null) {
				user.headImgPath = headurl;
				UdpReceiveModel box = Constants.getDeviceInfo();
				// The box head is pushed only when a device with a non-empty id is known; it goes
				// through the router address when one is set.
				if (box != null && !TextUtils.isEmpty(box.deviceId)) {
					updateBoxHead(this, box.deviceId, user.uid, user.nickName, user.headImgPath, true);
				}
			}
			//修改本地头像文件
			String path = FileUtil.urlToFilename(headurl);
			FileUtil.renameTo(file, new File(path));
			//再设置返回数据
			Intent intent = new Intent();
			// The caller receives the new head URL under "url".
			intent.putExtra("url", headurl);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onTaskLoadMoreComplete(Boolean result) {
	}
	
	@Override
	public void onTaskCancel() {
	}

	@Override
	public void onTaskFailed(String msg, int result) {
	}

	/**
	 * Builds an UpdateBoxHeadRequest, stores the task in the static field, chooses between the
	 * router and relative URL, and starts it.
	 */
	public static void updateBoxHead(final Context ctx, String devId, String uid, String nickname, String headUrl, boolean isRouter) {
		UpdateBoxHeadTask.UpdateBoxHeadRequest request = new UpdateBoxHeadTask.UpdateBoxHeadRequest(devId, uid, nickname, headUrl);
		task = new UpdateBoxHeadTask(ctx, request, new OnTaskCompleteListener<Boolean>() {
			
			@Override
			public void onTaskLoadMoreComplete(Boolean result) {
			}
			
			@Override
			public void onTaskFailed(String errorMessage, int resultCode) {
				LogUtil.e(errorMessage + ":" + resultCode);
				// 经路由器地址请求失败时改用默认地址重试
				if (task.url.startsWith("http")) {
					task.url = "family/command/updateBoxHead";
					task.start();
				}
			}
			
			@Override
			public void onTaskComplete(Boolean result) {
				LogUtil.i("updateBoxHead", "true");
			}

			@Override
			public void onTaskCancel() {
				
			}
		});
		if (isRouter && !TextUtils.isEmpty(Constants.routerAddr)) {
			// routerAddr is concatenated directly, so it must end with the path separator.
			task.url = Constants.routerAddr+"family/command/updateBoxHead";
		} else {
			task.url = "family/command/updateBoxHead";
		}
		task.start();
	}

}

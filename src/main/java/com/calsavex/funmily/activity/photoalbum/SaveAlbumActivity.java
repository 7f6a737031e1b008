/*
 * Collects what is needed to publish a photo album and queues it for upload. The launching Intent
 * supplies the picture paths, an optional local or remote audio path, lyric, name and template id.
 * The user can replace the cover from the camera or gallery through PhotoManager. On save the code
 * checks network, cover and album name, then push() builds an UploadModel whose file order is
 * local audio first, then cover, then pictures, and hands it to the shared SavePhotoAlbumManager
 * queue. pushSuccess is set only after queuing; it decides whether finish() reports RESULT_OK and
 * is kept across instance-state saves.
 */
package com.calsavex.funmily.activity.photoalbum;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.album.UploadModel;
import com.calsavex.funmily.util.StatusBarUtil;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class SaveAlbumActivity extends BaseActivity implements PhotoManager.OnGetPhotoListener, View.OnClickListener {

	private ImageView iv_cover;
	private TextView tv_cover;

	private TextView tv_save;

	/**
	 * Replaced in init by the Intent's "pics" list. push inserts the cover at index 0, so when the
	 * cover is still the first picture that path appears twice.
	 */
	private ArrayList<String> pic_files = new ArrayList<>();
	/**
	 * Rebuilt on each push. Its order (audio, cover, pictures) must match the order in which
	 * SavePhotoAlbumManager consumes upload tokens when it builds the save request.
	 */
	private ArrayList<String> all_files = new ArrayList<>();
	private User user;

	private String m4aPath;
	private String filePath;

	private PhotoManager photoManager;

	private String mp3Name;
	/**
	 * Falls back to "2" whenever the Intent gives no template id.
	 */
	private String templateId = "2";
	private View rl_cover;
	private String lyricFilePath = "";
	private String albumName;
	private boolean pushSuccess;
	private SavePhotoAlbumManager savePhotoAlbumManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		StatusBarUtil.StatusBarLightMode(this);
		setContentView(R.layout.photo_album_save_share);
		init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		overridePendingTransition(R.anim.in_bottom_to_up, R.anim.hold);
	}

	private void init() {
		savePhotoAlbumManager = SavePhotoAlbumManager.getInstance();
		user = Constants.getUser();
		pic_files = getIntent().getStringArrayListExtra("pics");
		// Without a user or at least one picture there is nothing to build, so the screen closes
		// at once and photoManager stays null.
		if (user == null || pic_files == null || pic_files.size() == 0) {
			setHasFinishAnimation(true);
			finish();
			return;
		}
		photoManager = new PhotoManager(this);
		photoManager.isNeedCut = true;
		m4aPath = getIntent().getStringExtra("filePath");
		lyricFilePath = getIntent().getStringExtra("lyric");
		mp3Name = getIntent().getStringExtra("name");
		templateId = getIntent().getStringExtra("templateId");
		if (TextUtils.isEmpty(templateId)) {
			templateId = "2";
		}

		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		tv_cover = (TextView) findViewById(R.id.tv_cover);

		tv_save = (TextView) findViewById(R.id.tv_save);
		rl_cover = findViewById(R.id.rl_cover);

		// The cover defaults to the first picture until onGetPhoto replaces it.
		filePath = pic_files.get(0);
		AsyncImageManager.loadFromSdcard(iv_cover, filePath);
		initListener();
	}

	/** 设置监听者 */
	private void initListener() {
		iv_cover.setOnClickListener(this);
		rl_cover.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		photoManager.setOnGetPhotoListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_cover:
		case R.id.rl_cover:
			showMenuDialog(v);
			break;
		case R.id.tv_save:
			// Disabling the button for two seconds absorbs repeated taps. The delayed re-enable
			// still runs when a check below returns early, and is skipped once the activity is
			// finishing.
			v.setEnabled(false);
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && v != null) {
						v.setEnabled(true);
					}
				}
			}, 2000);
			if (!HttpManger.isNetworkAvailable()) {
				ToastUtil.showOkToast("网络异常，请确认是否联网");
				return;
			}
			if (TextUtils.isEmpty(filePath)) {
				ToastUtil.showErrorToast("请先设置封面");
				return;
			}
			// The name is trimmed, so a name made only of spaces is rejected as empty.
			albumName = tv_cover.getText().toString().trim();
			if (albumName.length() == 0) {
				ToastUtil.showErrorToast("请输入动感影集名称");
				return;
			}
			push();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Saving the flag means a recreated activity still returns RESULT_OK from finish().
		outState.putBoolean("pushSuccess", pushSuccess);
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		pushSuccess = savedInstanceState.getBoolean("pushSuccess");
	}

	@Override
	public void finish() {
		// The default result is kept unless push() has already queued the album.
		if (pushSuccess)
			setResult(RESULT_OK);
		super.finish();
	}

	private void push() {
        String uid = ((User)user).uid;
        String m4a = null;

        // 文件名集合(音乐、配置文件、封面、正文图片)
        all_files.clear();

        // 编辑界面时，录音的路径为文件路径，添加到文件名集合中，用来生成mp3
        if (m4aPath != null && m4aPath.length() > 0) {
            // Remote (http) audio is not uploaded; only its URL travels in m4aPath and m4a stays
            // null. For "/rec/a.m4a" the extension is "m4a"; a path with no dot yields the whole
            // path.
            if (!m4aPath.startsWith("http")) {
                String fileExt = m4aPath.substring(m4aPath.lastIndexOf(".") + 1);
                m4a = fileExt;
                all_files.add(m4aPath);
            }
        }

        // 判断封面是否存在
        File file_cover = new File(filePath);
        if (file_cover.exists() == false) {
            ToastUtil.showErrorToast("照片已删除，无法完成制作");
            return;
        }

        // For cover a.jpg and pictures a.jpg, b.png this builds "#jpg#jpg#png", which becomes
        // "jpg#jpg#png" after the leading "#" is cut.
        String imageExts = "";
        // 将封面添加到文件名集合中
        pic_files.add(0, filePath);
		for (int i = 0; i < pic_files.size(); i++) {
			String pic = pic_files.get(i);
			File file_tmp = new File(pic);
			// A single missing picture stops the whole push before anything is queued.
			if (file_tmp.exists() == false) {
				ToastUtil.showErrorToast("照片已删除，无法完成制作");
				return;	
			}
			String ext = pic.substring(pic.lastIndexOf(".")+1);
			imageExts += "#" + ext;
		}
		if (imageExts.length() > 1) {
			imageExts = imageExts.substring(1);
		}
		all_files.addAll(pic_files);

		// 将拍照图片旋转后存入缓存目录
        for (int i = 0; i < all_files.size(); i++) {
            File file = new File(all_files.get(i));
            String name = file.getName().toLowerCase();
            if ((name.endsWith(".jpg") || name.endsWith(".png")) && file.exists()) {
                File file2 = new File(MApplication.getInstance().getCachePath(), "album_" + System.currentTimeMillis() + file.getName());
                PhotoManager.rotatePhoto(file, file2);
                all_files.remove(i);
                all_files.add(i, file2.getAbsolutePath());
            }
        }

        // The cover path is passed separately from the list, as well as being its first picture
        // entry.
        UploadModel uploadModel = new UploadModel(all_files, templateId, mp3Name, albumName, lyricFilePath, m4aPath, m4a, imageExts, uid, filePath);
        savePhotoAlbumManager.addUploadModel(uploadModel);
		// Set before finish() so that finish() reports RESULT_OK.
		pushSuccess = true;
		finish();
	}

	@Override
	public void onGetPhoto(File file, int maxPix, int quality) {
		// The new cover is only shown here; it is read again on the next save.
		filePath = file.getAbsolutePath();
		if (filePath != null) {
			AsyncImageManager.loadFromSdcard(iv_cover, filePath);
		}
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog menu, View view) {
		// Item ids 0 (camera) and 1 (gallery) in group 0 are the ones onMemuDialogItemSelected
		// dispatches on.
		switch (view.getId()) {
		case R.id.rl_cover:
		case R.id.iv_cover:
			menu.add(0, 0, "拍照");
			menu.add(0, 1, "从手机相册选择");
			break;
		}
	}

	@Override
	public void onMemuDialogItemSelected(View view, CharSequence title, int groupId, int itemId, int position) {
		if (groupId == 0) {
			if (itemId == 0) {
				photoManager.cameraGet();
				overridePendingTransition(R.anim.in_bottom_to_up, R.anim.hold);
			} else if (itemId == 1) {
				photoManager.albumGet();
				overridePendingTransition(R.anim.in_bottom_to_up, R.anim.hold);
			}
		}
	}

}

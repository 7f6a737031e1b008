/*
 * Lets the user pick a new cover image for the item named by the PARAM_UID extra. It shows the
 * current image, or a default, in a 16:9 view, and opens ChooseImageDialog through PhotoManager,
 * which returns a cropped photo. The photo is uploaded with WSUploadController, and the file field
 * carries it from onGetPhoto to onGetUploadUrl. When the URL comes back, the file is copied to a
 * local name derived from the URL. The database record is then looked up and a server update task
 * started, and the URL and uid are returned with RESULTCODE.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.activity.util.WSUploadController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.dialog.ChooseImageDialog;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.composition.UpdateCompositionAttrsTask;
import com.calsavex.funmily.util.StatusBarUtil;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoverActivity extends BaseActivity implements View.OnClickListener, PhotoManager.OnGetPhotoListener, WSUploadController.onGetUploadUrlListener {

	public static final String TAG = CoverActivity.class.getSimpleName();

	private Button bt;
	public String imagePath = null;
	private ImageView iv;
	private final PhotoManager photoManager = new PhotoManager(this);
	final int CROP_PIC = 2;
	private WSUploadController wsUpload;
	private String uid;
	
	public File file;
	private int mDefaultHead = R.drawable.photo_album_default;
	public static final int RESULTCODE = 10004;
    public static final String PARAM_PATH = "PARAM_MODEL";
	public static final String PARAM_UID = "UID";
	public static final String PARAM_TYPE = "PARAM_TYPE";
	public static final String FILEPATH = "filePath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);

		StatusBarUtil.StatusBarDarkMode(this, deviceSpecialStatusBar);
		Intent intent = getIntent();
		imagePath = intent.getStringExtra(PARAM_PATH);
		uid = intent.getStringExtra(PARAM_UID);
		int type = intent.getIntExtra(PARAM_TYPE,0); // 1: crop to 960x540
		findViews();
		if (!TextUtils.isEmpty(imagePath)) {
			Log.e(TAG,"onCreate: decoed imagePath:"+imagePath);
			iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		}else {
			Log.e(TAG,"onCreate: set default image");
			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), mDefaultHead));
		}
		// Restores the photo manager's state after a recreation and turns on cropping; type 1 then
		// overrides the crop size.
		photoManager.onRestoreInstanceState(savedInstanceState);
		photoManager.isNeedCut = true;
		if (type == 1) {
			photoManager.CUT_SIZE_HEIGHT = 540;
			photoManager.CUT_SIZE_WIDTH = 960;
		}
		photoManager.setOnGetPhotoListener(this);
	}

	private void findViews() {
		iv = (ImageView) findViewById(R.id.iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int screenWidth = DipUtil.getScreenWidth();
		setImageViewSize(screenWidth, 16f, 9);

		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(this);
	}


	private void setImageViewSize(int width, float radioWidth, int radioHeight) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		layoutParams.width = width;
		// The division is done in floating point because radioWidth is a float; with two ints,
		// 9/16 would be 0. A 1080-pixel width gives (9/16)*1080 = 607.5, which is truncated to
		// 607.
		layoutParams.height = (int)((radioHeight/radioWidth)*width);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View v) {
		if (v == bt) {
			new ChooseImageDialog(this, 0, null,photoManager).show();
		}
	}

	@Override
	public void onGetPhoto(File photoFile, int photoWidth, int photoHeight) {
		Log.e(TAG,"onGetPhoto::"+photoWidth+":"+photoHeight);
		// A null or missing file is ignored, and no upload starts.
		if (photoFile != null && photoFile.exists()) {
			file = photoFile;
			Log.e(TAG,"width:"+photoWidth+" height:"+photoHeight+" file path:"+photoFile.getPath());
			// The controller is created on the first pick and reused for later picks.
			if(wsUpload==null){
				wsUpload = new WSUploadController(this);
			}
			ArrayList<String> filePathList = new ArrayList<String>();
			filePathList.add(photoFile.getPath());
			// Joins the extensions with '#' and then strips the leading '#': "x/a.jpg" yields
			// "#jpg", which becomes "jpg". For a path with no dot, lastIndexOf returns -1, so the
			// whole path is used.
			String type = "";
			for(int i=0;i<filePathList.size();i++){
				String path = filePathList.get(i);
				type += "#"+path.substring(path.lastIndexOf(".")+1);
			}
			if(type.length()>1){
				type = type.substring(1);
			}
			wsUpload.uploadFile(filePathList, null, Constants.getUser().getId(),type);
		}
	}

	@Override
	public void onGetTokenFail() {
		ToastUtil.showErrorToast("修改封面失败，请重试！");
	}

	@Override
	public void onGetUploadUrl(List<String> url, String fileName) {
		// A null or empty URL list is treated as a failed upload.
		if (url == null || url.size() == 0){
			ToastUtil.showErrorToast("修改封面失败，请重试！");
			return;
		}
		String imageUrl = url.get(0);
		Log.e(TAG,"onGetUploadUrl: --->  "+imageUrl);
        if (!TextUtils.isEmpty(imageUrl)) {

            //将图片地址保存到文件名中，便于读取图片
			String filename = FileUtil.urlToFilename(imageUrl);
			Log.e(TAG,"onGetUploadUrl: file save to --> "+filename);
			File outputFile = new File(filename);
			// The copy is skipped when a file for this URL already exists, so repeated uploads to
			// the same URL reuse it.
			if (!outputFile.exists()) {
				FileUtil.copyFile(file, outputFile);
			}

			//修改composition表
			VideoCopyDbHelper helper = new VideoCopyDbHelper();
			VideoCopysModel videoModel = helper.queryOne(uid);
			helper.close();
			// The server update starts only when a local record exists for uid and has a non-empty
			// device id. The helper is closed before that check.
			if (videoModel != null && !TextUtils.isEmpty(videoModel.getDeviceId())) {
				UpdateCompositionAttrsTask.UpdateCompositionAttrsRequest attrsRequest = new UpdateCompositionAttrsTask.UpdateCompositionAttrsRequest(uid, videoModel.deviceId, "", imageUrl);
				new UpdateCompositionAttrsTask(this, attrsRequest).start();
			}

                // The result is set before finish so the caller receives both the URL and the uid.
                // This activity is then detached as the photo listener before it closes.
                setHasFinishAnimation(true);
                Intent data = new Intent();
                data.putExtra(FILEPATH, imageUrl);
				data.putExtra(PARAM_UID, uid);
                setResult(RESULTCODE, data);

            photoManager.setOnGetPhotoListener(null);
			finish();
        }
	}
}

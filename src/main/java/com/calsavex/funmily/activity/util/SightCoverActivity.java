/*
 * Lets the user replace a video cover. The screen shows the current image or a default, and the
 * button opens a picker backed by photoManager with 600 by 800 cropping. The cropped photo arrives
 * in onGetPhoto and is uploaded through WSUploadController. onGetUploadUrl copies it to a local
 * file named after the returned URL. If the stored record for mUid is marked uploaded, the server
 * cover is updated first. The screen then returns the URL and local path with RESULTCODE.
 */
package com.calsavex.funmily.activity.util;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.dialog.ChooseImageDialog;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.UpdateSightAttrsTask;
import com.calsavex.funmily.util.StatusBarUtil;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择并上传视频封面
 */
public class SightCoverActivity extends BaseActivity
        implements View.OnClickListener,
        PhotoManager.OnGetPhotoListener,
        WSUploadController.onGetUploadUrlListener {

    public static final String TAG = SightCoverActivity.class.getSimpleName();
    /**
     * The extra under this key holds the path of the current cover image, which is decoded for
     * display.
     */
    public static final String PARAM_PATH = "PARAM_MODEL";
    public static final String PARAM_SONG_ID = "PARAM_SONG_ID";
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String FILEPATH = "filePath";
    public static final String PARAM_UID = "UID";
    public static final String LOCALFILEPATH = "localfilePath";
    /**
     * Sent with setResult on success together with the FILEPATH (uploaded URL), PARAM_UID and
     * LOCALFILEPATH (local copy) extras.
     */
    public static final int RESULTCODE = 10004;

    private ImageView iv;
    public String imagePath = null;
    private Button bt;
    private String mSongId = null;
    private WSUploadController wsUpload;
    private final PhotoManager photoManager = new PhotoManager(this);
    final int CROP_PIC = 2;
    private int mDefaultHead = R.drawable.photo_album_default;
    /**
     * Set by onGetPhoto and read later in onGetUploadUrl as the source of the local copy.
     */
    public File file;// 本地路径

    private String mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);
        StatusBarUtil.StatusBarDarkMode(this, deviceSpecialStatusBar);
        Intent intent = getIntent();
        imagePath = intent.getStringExtra(PARAM_PATH);
        mSongId = intent.getStringExtra(PARAM_SONG_ID);
        mUid=intent.getStringExtra(PARAM_UID);
        intent.getIntExtra(PARAM_TYPE, 0);
        findViews();
        if (!TextUtils.isEmpty(imagePath)) {
            Log.e(TAG, "onCreate: decoed imagePath:" + imagePath);
            iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } else {
            Log.e(TAG, "onCreate: set default image");
            // 加载默认图片
            iv.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),
                    mDefaultHead));
        }
        // Saved picker state is restored before cropping is set up, with CUT_SIZE_WIDTH 600 and
        // CUT_SIZE_HEIGHT 800.
        photoManager.onRestoreInstanceState(savedInstanceState);
        photoManager.isNeedCut = true;
        photoManager.CUT_SIZE_HEIGHT = 800;
        photoManager.CUT_SIZE_WIDTH = 600;
        photoManager.setOnGetPhotoListener(this);
    }

    private void findViews() {
        iv = (ImageView) findViewById(R.id.iv);
        iv.setBackgroundColor(Color.BLACK);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Tapping the image closes the screen without a result.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 确定"具体宽度"的值，该值和界面中嵌套这个View的控件有关，
        // 由这个View的"match_parent"属性和条件来控制其宽度的最大 值（在LinearLayout中为整个框的宽度）
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Passing 4 and 3 gives a box three quarters as tall as it is wide, e.g. 810 px high on a
        // 1080 px wide screen.
        setImageViewSize(DipUtil.getScreenWidth(), 4, 3);

        bt = (Button) findViewById(R.id.bt);
        bt.setOnClickListener(this);
    }

    private void setImageViewSize(int scrWidth, float widthToHeight,
                                  int ratio) {
        RelativeLayout.LayoutParams para;
        para = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        para.width = scrWidth; // 控件的宽强制设成这么多
        // Height is ratio / widthToHeight * scrWidth, computed in float and then truncated, e.g. 3
        // / 4.0 * 1080 = 810.
        para.height = (int) (ratio / widthToHeight * scrWidth); // 控件的高强制设成这么多
        para.addRule(RelativeLayout.CENTER_IN_PARENT);
        iv.setLayoutParams(para);
    }


    @Override
    public void onClick(View v) {
        if (v == bt) {
            // The dialog is handed photoManager so the chosen picture comes back through
            // onGetPhoto.
            new ChooseImageDialog(this, 0, null, photoManager).show();
        }

    }

    @Override
    public void onGetPhoto(File file, int width, int height) {
        Log.e(TAG, "onGetPhoto::" + width + ":" + height);
        if (file != null && file.exists()) {
            this.file = file;
            Log.e(TAG, "width:" + width + " height:" + height + " file path:"
                    + file.getPath());
            if (wsUpload == null)
                wsUpload = new WSUploadController(this);
            ArrayList<String> paths = new ArrayList<>();
            paths.add(file.getPath());
            String types = "";
            // Collects each path's text after its last dot as the file type, so /x/cover.jpg
            // yields "#jpg".
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                int index = path.lastIndexOf(".");
                String type = path.substring(index + 1);
                types += "#" + type;
            }
            // Removes the leading '#' when at least one type was added, turning "#jpg" into "jpg".
            types = (types.length() > 1) ? types.substring(1) : types;
            wsUpload.uploadFile(paths, null, Constants.getUser().getId(),
                    types);
        }
    }

    @Override
    public void onGetTokenFail() {

    }

    @Override
    public void onGetUploadUrl(List<String> urls, String taskId) {
        // Only the first URL is used; with no URL or an empty one nothing happens and the screen
        // stays open.
        if (urls == null || urls.size() == 0) {
            return;
        }

        final String url = urls.get(0);
        Log.e(TAG, "onGetUploadUrl: --->  " + url);
        if (!TextUtils.isEmpty(url)) {
            // The local copy is named from the URL and written only if it does not yet exist, so
            // an existing file is kept.
            String filename = FileUtil.urlToFilename(url);
            Log.e(TAG, "onGetUploadUrl: file save to --> "+filename);
            final File targetfile = new File(filename);
            if (!targetfile.exists()) {
                FileUtil.copyFile(file, targetfile);

            }

            VideoCopyDbHelper videoCopyDbHelper = new VideoCopyDbHelper();
            VideoCopysModel videoCopysModel = videoCopyDbHelper.queryOne(mUid);
            // The helper is closed right after the single lookup by mUid.
            videoCopyDbHelper.close();
            boolean upload = videoCopysModel.isUpload();
            // When the record is marked uploaded, the server cover is updated with mSongId and the
            // URL, and the result is returned only on success. A failure shows a toast and
            // finishes with no result.
            if (upload) {
                UpdateSightAttrsTask.UpdateSightAttrsRequest request = new UpdateSightAttrsTask.UpdateSightAttrsRequest(mSongId, "", url);
                new UpdateSightAttrsTask(getActivity(), request, new OnTaskCompleteListener<Boolean>() {
                    @Override
                    public void onTaskComplete(Boolean data) {
                        setHasFinishAnimation(true);
                        Intent intent = new Intent();
                        intent.putExtra(FILEPATH, url);
                        intent.putExtra(PARAM_UID, mUid);
                        intent.putExtra(LOCALFILEPATH, targetfile.getAbsolutePath());
                        setResult(RESULTCODE, intent);
                        finish();
                    }

                    @Override
                    public void onTaskLoadMoreComplete(Boolean data) {

                    }

                    @Override
                    public void onTaskFailed(String message, int stat) {
                        ToastUtil.showErrorToast("修改封面失败,请重试！");
                        finish();
                    }

                    @Override
                    public void onTaskCancel() {

                    }
                }).start();
            }else {
                // Returns the same URL, uid and local path result without contacting the server.
                setHasFinishAnimation(true);
                Intent intent = new Intent();
                intent.putExtra(FILEPATH, url);
                intent.putExtra(PARAM_UID, mUid);
                intent.putExtra(LOCALFILEPATH, targetfile.getAbsolutePath());
                setResult(RESULTCODE, intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from photoManager before it is destroyed.
        photoManager.setOnGetPhotoListener(null);
        super.onDestroy();
    }
}

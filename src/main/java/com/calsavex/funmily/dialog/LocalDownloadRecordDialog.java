/*
 * Shows a bottom-anchored action sheet for one locally stored recording (a VideoCopysModel). From
 * it the user can change the cover or title, upload, share, export to the system album, replay on
 * a connected device, or delete. Upload, delete and title changes are passed to the
 * LocalDownloadRecordAdapter given at construction. Sharing first checks the model's upload status
 * and may ask the server before opening SharePopupWindow. Replay builds a SongCommandTask request
 * aimed at the address in Constants.getDeviceInfo(). Most actions dismiss this sheet right after
 * starting their work.
 */
package com.calsavex.funmily.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.CoverActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.adapter.LocalDownloadRecordAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.SongCommandBodyForOperate;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.box.SongCommandTask;
import com.calsavex.funmily.task.songHandler.GetCompositionByIdTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;

public final class LocalDownloadRecordDialog extends Dialog implements android.view.View.OnClickListener {

    public static final String TAG = LocalDownloadRecordDialog.class.getSimpleName();

    /**
     * Request code for starting CoverActivity; the result goes back to the hosting Activity, not
     * to this dialog.
     */
    public static final int COVER_REQUEST = 10002;

    private Context mContext;
    private VideoCopysModel model;
    private LocalDownloadRecordAdapter adapter;
    private LinearLayout llChangeCover;
    private LinearLayout llChangeSongName;
    private LinearLayout llUpload;
    private LinearLayout llShare;
    private LinearLayout llReplay;
    private LinearLayout llSave;
    private LinearLayout llDelete;
    private TextView mTextDelete;
    private TextView txt_name;
    private View mExport, btn_upload;
    private View viewChangeSongName = null;

    private SharePopupWindow sharePopupWindow;
    /**
     * Holds the model's source type (TYPE_KTV or TYPE_PIP). It is passed to CoverActivity and
     * decides which prompt share() shows when a work is not yet uploaded.
     */
    private int type = 0;
    /**
     * When true, replaying first asks the user to confirm, because another work is already being
     * played back.
     */
    private boolean mHasPlayingVideo = false;
    public static final int TYPE_KTV = 0;
    public static final int TYPE_PIP = 1;

    public LocalDownloadRecordDialog(Context context, int style,
                                     VideoCopysModel model, LocalDownloadRecordAdapter adapter) {
        super(context, R.style.context_munu_dialog);
        this.mContext = context;
        this.model = model;
        this.adapter = adapter;
        // The type is read once here, so a later change to the model's source type is not seen by
        // this dialog.
        this.type = model.getSourceType();

        init();
    }

    public void setHasPlayingVideo(boolean hasPlayingVideo) {
        this.mHasPlayingVideo = hasPlayingVideo;
    }

    private void init() {
        setContentView(R.layout.dialog_sync_record2);

        llChangeCover = (LinearLayout) findViewById(R.id.ll_change_cover);
        llChangeSongName = (LinearLayout) findViewById(R.id.ll_change_song_name);
        llUpload = (LinearLayout) findViewById(R.id.ll_upload);
        llShare = (LinearLayout) findViewById(R.id.ll_share);
        llReplay = (LinearLayout) findViewById(R.id.ll_replay);
        llSave = (LinearLayout) findViewById(R.id.ll_save);
        llDelete = (LinearLayout) findViewById(R.id.ll_delete);

        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_replay).setOnClickListener(this);
        mTextDelete = (TextView) findViewById(R.id.btn_delete);
        mExport = findViewById(R.id.ll_export);
        btn_upload = findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);
        mExport.setOnClickListener(this);

        mTextDelete.setText("删除");
        // The save and replay rows start hidden, and nothing in this class makes them visible
        // again.
        llSave.setVisibility(View.GONE);

        llReplay.setVisibility(View.GONE);

        String uid = Constants.getUser().playerId;

        txt_name = (TextView) findViewById(R.id.txt_name);
        findViewById(R.id.btn_change_song_name).setOnClickListener(this);
        findViewById(R.id.btn_change_cover).setOnClickListener(this);
        viewChangeSongName = findViewById(R.id.ll_change_song_name);

        txt_name.setText("作品：" + model.getSongName());
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                showDeleteDialog();
                break;
            case R.id.btn_save:
                dismiss();
                break;
            case R.id.btn_change_cover:
                // 修改封面
                Intent it = new Intent(getContext(), CoverActivity.class);
                // The cover URL is passed on only when present, converted to a local file name by
                // FileUtil.urlToFilename.
                if (!TextUtils.isEmpty(model.cover)) {
                    it.putExtra("PARAM_MODEL", FileUtil.urlToFilename(model.cover));
                }
                it.putExtra("UID", model.uid);
                it.putExtra("PARAM_TYPE", this.type);
                // The request is launched only when the dialog was built with an Activity context,
                // since only an Activity can receive COVER_REQUEST; otherwise the sheet just
                // closes.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).startActivityForResult(it, COVER_REQUEST);
                }
                dismiss();
                break;
            case R.id.btn_upload:
                adapter.upLoad(model);
                dismiss();
                break;
            case R.id.btn_share:
                share();
                dismiss();
                break;
            case R.id.btn_replay:
                // mHasPlayingVideo is set from outside through setHasPlayingVideo. On confirm the
                // replay starts; on cancel only the prompt closes.
                if (mHasPlayingVideo) {
                    Util.createAlertDialog(mContext, "当前正在回放其他作品，确定回放此作品吗？", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                replayOnTv();
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.dismiss();
                            }
                        }
                    }, "确定", "取消").show();

                } else {
                    replayOnTv();
                }
                break;
            case R.id.ll_export:
                String srcPath = Util.getVideoPathAccordingType(model);
                // Keeps everything up to and including the last slash. For example, "/a/b/v.mp4"
                // gives "/a/b/", so the copy becomes "/a/b/<millis>.mp4" in the same folder. With
                // no slash, lastIndexOf returns -1, so parentPath is empty.
                String parentPath = srcPath.substring(0, srcPath.lastIndexOf("/") + 1);
                // The current time in milliseconds serves as both the file name and the album
                // entry name, so repeated exports do not overwrite each other.
                String baseName = System.currentTimeMillis() + "";
                String targetPath = parentPath + baseName + ".mp4";
                FileUtil.copyFile(srcPath, targetPath);
                FileUtil.saveVideoToSystemAlbum(new File(targetPath), baseName, false);
                ToastUtil.showOkToast("导出成功:" + targetPath);
                dismiss();
                break;
            case R.id.btn_change_song_name:
                new ChangeNameDialog(mContext, model, adapter).show();
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * True whenever Constants holds device info, which replayOnTv needs for the device address and
     * deviceId.
     */
    public boolean isConnToBox() {
        return Constants.getDeviceInfo() != null;
    }

    private void showDeleteDialog() {
        // Deletion runs through the adapter only on the positive button. The sheet is dismissed at
        // once, while the confirmation dialog stays open on its own.
        Util.createAlertDialog(mContext, "作品删除后将无法恢复，确定删除？", true, "提示", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    adapter.delete(model);
                }
            }
        }, "确定", "取消", true, true).show();
        dismiss();
    }

    private void replayOnTv() {
        // 我的作品回放
        User user = Constants.getUser();
        // The task's relative url gets the device address as a prefix, so the command goes
        // straight to the connected device.
        String urlPrefix = Constants.getDeviceInfo().getAddress();
        SongCommandTask.SongCommandRequest request = new SongCommandTask.SongCommandRequest();
        request.playerId = user.uid;
        request.deviceId = Constants.getDeviceInfo().deviceId;
        request.headPath = user.headImgPath;
        request.nickName = user.nickName;
        // The body is the Gson JSON of a RECORDED_VIDEO_OPEN operation that wraps this model.
        request.body = new Gson().toJson(new SongCommandBodyForOperate(SongCommandBodyForOperateType.RECORDED_VIDEO_OPEN, model));
        SongCommandTask task = new SongCommandTask(mContext, request, null);
        task.url = urlPrefix + task.url;
        task.start();
        dismiss();

    }

    public void share() {
        // Upload status selects the path. At 2 the work is shared at once. At 0 the server is
        // asked by uid whether the work exists. At 1 the user is told an upload is in progress.
        // Any other value does nothing.
        if (model.getUploadStatus() == 2) {
            // 已经上传过了的就可以直接分享了
            shareInternal();
        } else if (model.getUploadStatus() == 0) {
            GetCompositionByIdTask.GetCompositionByIdRequest request = new GetCompositionByIdTask.GetCompositionByIdRequest(model.uid);
            GetCompositionByIdTask task = new GetCompositionByIdTask(getContext(), request, new OnTaskCompleteListener<ArrayList<VideoCopysModel>>() {

                @Override
                public void onTaskComplete(ArrayList<VideoCopysModel> result) {
                    // A non-empty result means the server already has this work. The model is
                    // marked uploaded, takes the first result's uid as its compositionId, and is
                    // saved to the database before sharing, so later shares take the direct path.
                    if (result != null && result.size() > 0) {
                        model.uploadStatus = 2;
                        model.compositionId = result.get(0).uid;
                        AbsDbHelper.saveOrUpdateDBModel(model, false);
                        shareInternal();
                    } else {
                        // With no server record, the prompt depends on type. A KTV work owned by
                        // the current user, or any PIP work, offers "upload then share". A KTV
                        // work owned by someone else only says it is not uploaded. Any other type
                        // shows nothing.
                        if (type == LocalDownloadRecordDialog.TYPE_KTV) {
                            // Ownership is tested by comparing the current user's id with the
                            // model's playerId.
                            if (Constants.getUser().getId().equals(model.playerId)) {
                                Log.e(TAG, "onTaskComplete: create AlertDialog");
                                // The dialogs are shown through MainHandlerUtil.post, not directly
                                // from inside the task callback.
                                MainHandlerUtil.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Util.createAlertDialog(getContext(), "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消", false, true).show();

                                    }
                                });
                            } else {
                                Log.e(TAG, "onTaskComplete: showNeedsingerUploadDialog!");
                                MainHandlerUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNeedSingerUploadDialog();
                                    }
                                });
                            }
                        } else if (type == LocalDownloadRecordDialog.TYPE_PIP) {
                            MainHandlerUtil.post(new Runnable() {

                                @Override
                                public void run() {
                                    Util.createAlertDialog(getContext(), "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消", false, true).show();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onTaskCancel() {

                }

                @Override
                public void onTaskFailed(String strReason, int code) {
                    ToastUtil.showErrorToast("获取作品状态失败,请检查网络");
                }

                @Override
                public void onTaskLoadMoreComplete(ArrayList<VideoCopysModel> result) {
                }
            });
            task.start();
        } else if (model.getUploadStatus() == 1) {
            ToastUtil.showErrorToast("作品上传中，请稍候");
        }

    }

    /**
     * Positive button of the "upload then share" prompt. It simulates a tap on btn_upload, which
     * runs the same branch in onClick: adapter.upLoad(model) followed by dismiss().
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 上传
                btn_upload.callOnClick();
            }
        }
    };

    private void shareInternal() {
        // The share popup is created once and reused. It casts mContext to Activity, so this
        // dialog must be built with an Activity context before anything is shared.
        if (sharePopupWindow == null)
            sharePopupWindow = new SharePopupWindow((Activity) mContext, SharePopupWindow.ShareType.photoAlbum);
        UMImage image;
        // The share image is chosen in order: the server cover, then the cover when it begins with
        // "http" in any case, then the bundled default icon. So a local file path as cover falls
        // back to the default icon.
        if (!TextUtils.isEmpty(model.getServerCover())) {
            image = new UMImage(mContext, model.getServerCover());
        } else {
            if (!TextUtils.isEmpty(model.cover) && model.cover.toLowerCase().startsWith("http")) {
                image = new UMImage(mContext, model.getCover());
            } else {
                image = new UMImage(mContext, R.drawable.icon_share_default);
            }
        }
        // A missing nickname is filled in on the model itself from the current user, and later
        // reads of the model see that value.
        if (TextUtils.isEmpty(model.nickName)) {
            model.nickName = Constants.getUser().nickName;
        }
        // The title has the form "<song>-<nickname>". The link appends the compositionId and
        // "&tableType=1" to Constants.shareCompositionUrl, so it relies on compositionId having
        // been set by an earlier upload or by the server lookup above.
        String title = model.getSongName() + "-" + model.nickName;
        sharePopupWindow.showShareView(Constants.shareCompositionUrl + model.compositionId + "&tableType=1", title + " - 虫虫娱乐，最好的家庭娱乐APP", image, title, "虫虫娱乐，最好的家庭娱乐APP");

    }

    /**
     * Shown when a KTV work belongs to someone else. It offers only a cancel button, since the
     * current user cannot upload that work.
     */
    private void showNeedSingerUploadDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setMessage("该作品未上传");
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

}

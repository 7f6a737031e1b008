/*
 * A bottom action sheet for one locally recorded work held in a LocalRecordAdapter, offering
 * rename, cover change, upload, share, export and delete. Every button goes through onClick, which
 * hands the work to another dialog, an activity, a task or the adapter. Deleting an uploaded work
 * first runs DeleteSightTask. Only when that task completes does it remove the adapter item, the
 * database row and the local video and cover files. Sharing needs an uploaded work and otherwise
 * offers to upload it. Cover changes start only from an Activity context, and sharing casts the
 * context to Activity.
 */
package com.calsavex.funmily.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.util.SightCoverActivity;
import com.calsavex.funmily.adapter.LocalRecordAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.DeleteSightTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.media.UMImage;

import java.io.File;

public final class LocalRecordDialog extends Dialog implements View.OnClickListener
{
    /**
     * Request code for SightCoverActivity; the hosting Activity receives the chosen cover in
     * onActivityResult under this code.
     */
    public static final int COVER_REQUEST = 10002;
    public static final String TAG = "LocalRecordDialog";
    private VideoCopysModel model;

    private TextView txt_name;
    private View btn_upload;

    private View mExport;

    private LinearLayout llShare;
    private LinearLayout llSave;
    private LinearLayout llDelete;
    private LinearLayout llUpload;
    private LinearLayout llChangeSongName;
    private LinearLayout llChangeCover;
    private LinearLayout llReplay;
    private TextView mTvDelete;
    private Context mContext;
    private View viewChangeSongName = null;

    /**
     * Set from model.getSourceType() in the constructor, not from the constructor's type argument,
     * and forwarded to the cover screen as PARAM_TYPE.
     */
    private int type = 0;

    private LocalRecordAdapter adapter;

    /**
     * The model must be set before init() runs, because init() reads its song name for the title.
     */
    public LocalRecordDialog(final Context context, final int type, VideoCopysModel m, LocalRecordAdapter adapter)
    {
        super(context, R.style.context_munu_dialog);
        mContext = context;
        model = m;
        this.adapter = adapter;
        this.type = model.getSourceType();
        init();
    }

    private void init()
    {
        setContentView(R.layout.dialog_sync_record2);


        llChangeCover = (LinearLayout) findViewById(R.id.ll_change_cover);
        llUpload = (LinearLayout) findViewById(R.id.ll_upload);
        llShare = (LinearLayout) findViewById(R.id.ll_share);
        llReplay = (LinearLayout) findViewById(R.id.ll_replay);
        llSave = (LinearLayout) findViewById(R.id.ll_save);
        llDelete = (LinearLayout) findViewById(R.id.ll_delete);
        mTvDelete = (TextView) findViewById(R.id.btn_delete);

        mExport = findViewById(R.id.ll_export);

        mTvDelete.setText("删除");
        // Save and replay rows are hidden, so their buttons cannot be tapped even though listeners
        // are attached below.
        llSave.setVisibility(View.GONE);
        llReplay.setVisibility(View.GONE);


        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_replay).setOnClickListener(this);
        mExport.setOnClickListener(this);

        txt_name = (TextView) findViewById(R.id.txt_name);

        findViewById(R.id.btn_change_song_name).setOnClickListener(this);
        findViewById(R.id.btn_change_cover).setOnClickListener(this);


        viewChangeSongName = findViewById(R.id.ll_change_song_name);

        btn_upload = findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);

        txt_name.setText("作品：" + model.getSongName());

        Window window = getWindow();
        // 显示在底部并横向铺满
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);

    }

    @Override
    public void onClick(View v)
    {
        // Every branch except delete dismisses the sheet at once; delete leaves it open until
        // interalDelete or the server failure callback dismisses it, or stays open if the user
        // cancels the confirmation.
        switch (v.getId())
        {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_change_song_name:
                // The rename dialog receives the same model and adapter and is shown before this
                // sheet closes.
                new ChangeSightNameDialog(mContext, model, adapter).show();
                dismiss();
                break;
            case R.id.btn_change_cover:
                Intent intent = new Intent(getContext(), SightCoverActivity.class);
                // The current cover path is sent only when non-empty; song id, uid and type are
                // always sent.
                if (!TextUtils.isEmpty(model.cover))
                    intent.putExtra("PARAM_MODEL", model.cover);
                intent.putExtra("PARAM_SONG_ID", model.getSongId());
                intent.putExtra("UID", model.getUid());
                intent.putExtra("PARAM_TYPE", type);
                // With a non-Activity context no screen starts, yet the sheet still closes below.
                if (mContext instanceof Activity)
                    ((Activity) mContext).startActivityForResult(intent, COVER_REQUEST);
                dismiss();
                break;
            case R.id.btn_upload:
                // Uploading is left entirely to the adapter.
                adapter.upLoad(model);
                dismiss();
                break;
            case R.id.btn_share:
                share();
                dismiss();
                break;
            case R.id.btn_save:
                dismiss();
                break;
            case R.id.btn_delete:
                showDeleteDialog();
                break;
            case R.id.ll_export: //导出视频
                // The directory keeps its trailing slash: for "/a/b/v.mp4" dir is "/a/b/" and the
                // copy becomes "/a/b/123456.mp4" when the clock reads 123456 ms; a path without a
                // slash gives an empty dir.
                String path = model.getVideoPath();
                String dir = path.substring(0, path.lastIndexOf("/") + 1);//获取目录
                String fileName = System.currentTimeMillis() + "";
                String dstPath = dir + fileName + ".mp4";
                FileUtil.copyFile(path, dstPath);
                // The copy, not the original, is passed to saveVideoToSystemAlbum with the
                // timestamp as its name, and the toast shows the copy's full path.
                FileUtil.saveVideoToSystemAlbum(new File(dstPath), fileName, false);
                ToastUtil.showOkToast("导出成功:" + dstPath);
                dismiss();
                break;
        }
    }

    /**
     * 是否已经连接成功
     */
    public boolean isConnToBox()
    {
        // True only when Constants holds device info; null means no connection.
        return Constants.getDeviceInfo() == null ? false : true;
    }

    private void showDeleteDialog()
    {
        String msg = "作品删除后将无法恢复，确定删除？";
        Util.createAlertDialog(mContext, msg, true, "提示",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // The listener acts only on the positive button; any other answer
                            // leaves the sheet open.
                            if (model.isUpload())  //上传成功的 需要在服务器删除之后再删除本地数据库
                            {
                                DeleteSightTask.DeleteSightRequest request = new DeleteSightTask.DeleteSightRequest(model.getSongId());
                                new DeleteSightTask(mContext, request, new OnTaskCompleteListener<Boolean>()
                                {
                                    @Override
                                    public void onTaskComplete(Boolean aBoolean)
                                    {
                                        // Local deletion runs whenever the task completes,
                                        // whatever Boolean it returns.
                                        interalDelete();
                                    }

                                    @Override
                                    public void onTaskLoadMoreComplete(Boolean aBoolean)
                                    {

                                    }

                                    @Override
                                    public void onTaskFailed(String errorMsg, int errorCode)
                                    {
                                        // On failure the local record and files are kept and the
                                        // sheet closes.
                                        ToastUtil.showErrorToast("删除失败:" + model.getSongName());
                                        dismiss();
                                    }

                                    @Override
                                    public void onTaskCancel()
                                    {

                                    }
                                }).start();
                            } else
                            {
                                // Works that were never uploaded are removed locally without any
                                // server call.
                                interalDelete();
                            }

                        }
                    }
                },
                "确定", "取消", true, true
        ).show();
    }

    /**
     * Order: toast, remove the row from the adapter, delete the database record, delete the video
     * and cover files, then close the sheet.
     */
    private void interalDelete()
    {
        ToastUtil.showOkToast("删除成功：" + model.getSongName());
        adapter.delete(model);
        AbsDbHelper.deleteDBModel(model);
        FileUtil.deleteFile(new File(model.getVideoPath()));
        FileUtil.deleteFile(new File(model.getCover()));
        dismiss();
    }


    /**
     * 分享弹窗
     */
    private SharePopupWindow sharePopupWindow;

    /**
     * A positive answer on share()'s "not uploaded" prompt simulates a tap on the upload button,
     * which runs adapter.upLoad(model).
     */
    OnClickListener onClickListener = new OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                btn_upload.callOnClick();
            }
        }
    };


    private void share()
    {
        // Only uploaded works can be shared, since the share link is built from the server-side
        // song id.
        if (model.isUpload())
        {
            shareInternal();
        } else
        {
            Util.createAlertDialog(mContext, "该作品未上传，是否上传后再分享？",
                    true, "提示", onClickListener,
                    "上传", "取消", false, true)
                    .show();
        }
        // The sheet closes in both branches; the prompt or share popup is a separate window and
        // stays visible.
        dismiss();
    }

    private void shareInternal()
    {
        // Created once and reused on later shares; the cast requires mContext to be an Activity.
        if (sharePopupWindow == null)
            sharePopupWindow = new SharePopupWindow((Activity) mContext, SharePopupWindow.ShareType.photoAlbum);
        UMImage umImage = null;
        // A non-empty server cover is shared as a remote image; otherwise a bundled default icon
        // is used.
        if (!TextUtils.isEmpty(model.serverCover))
            umImage = new UMImage(mContext, model.serverCover); //网络图片
        else
            umImage = new UMImage(mContext, R.drawable.icon_share_default);  //本地图片
        // An empty nickname is filled from the logged-in user and written back into the model.
        if (TextUtils.isEmpty(model.nickName))
            model.nickName = Constants.getUser().nickName;
        String shareTitle = model.getSongName() + "-" + model.nickName; //作品名+用户昵称
        // Link is shareCompositionUrl followed by the song id and "&tableType=2", e.g. song id 42
        // gives url + "42&tableType=2"; the title "Song-Nick" pairs the song name with the
        // nickname.
        sharePopupWindow.showShareView(Constants.shareCompositionUrl + "" + model.getSongId() + "&tableType=2",
                shareTitle + " - 虫虫娱乐，最好的家庭娱乐APP",
                umImage, shareTitle, "虫虫娱乐，最好的家庭娱乐APP");
    }

    /**
     * 提示作品未上传的对话框
     */
    private void showNeedSingerUploadDialog()
    {
        // The alert has only a cancel button and can also be closed with back.
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setMessage("该作品未上传");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}

/*
 * Shows a bottom-anchored action menu for one recorded work (a VideoCopysModel) and carries out
 * the chosen action. Most actions go through the SongsOperatingAdapter passed in: upload, save,
 * rename and delete. Other actions start tasks directly: replay sends a command to the connected
 * box, and share may first ask the server whether the work was uploaded. The dialog keeps the
 * model, adapter and host context for its lifetime. Many async callbacks go through
 * MainHandlerUtil. Callers should call setHasPlayingVideo before the user taps replay so the right
 * confirmation is shown.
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
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.activity.my.SyncRecordActivity;
import com.calsavex.funmily.adapter.SongsOperatingAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.SongCommandBodyForOperate;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.calsavex.funmily.task.box.SongCommandTask;
import com.calsavex.funmily.task.songHandler.DeleteVideoTask;
import com.calsavex.funmily.task.songHandler.GetCompositionByIdTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;

/**
 * Menu dialog for one recorded work; each button either delegates to the adapter, opens another
 * screen or dialog, or starts a network task, and most paths dismiss this dialog right away.
 */
public final class SyncRecordDialog extends Dialog implements View.OnClickListener {

    public static final String TAG = SyncRecordDialog.class.getSimpleName();

    /**
     * Work type passed in by the caller; besides these two constants, share() also checks for the
     * literal value 3.
     */
    public static final int TYPE_KTV = 0;
    public static final int TYPE_PIP = 1;
    /**
     * Request code used when launching CoverActivity; the result goes to the hosting
     * SyncRecordActivity, not to this dialog.
     */
    public static final int COVER_REQUEST=10002;
    private LinearLayout llChangeCover,llUpload,llShare,llReplay,llSave,llDelete;
    /**
     * The work being acted on; share() may swap it for the copy read from the local database, and
     * later edits go to that copy.
     */
    private VideoCopysModel model;
    private TextView txt_name;
    private LinearLayout llChangeSongName;
    private View viewChangeSongName = null;
    private Context mContext;
    private SongsOperatingAdapter adapter;
    private View btn_upload;

    private int type = TYPE_KTV;
    private SharePopupWindow sharePopupWindow;
    /**
     * When true, replay asks for confirmation before sending the command; it stays false unless
     * setHasPlayingVideo is called.
     */
    private boolean mHasPlayingVideo = false;
    /**
     * The style comes from the fixed resource in the super call, and init() builds the view at
     * once, so the dialog is ready before show().
     */
    public SyncRecordDialog(Context context, int themeResId, VideoCopysModel model, SongsOperatingAdapter adapter, int type) {
        super(context, R.style.context_munu_dialog);
        mContext = context;
        this.model = model;
        this.adapter = adapter;
        this.type = type;
        init();
    }

    public void setHasPlayingVideo(boolean hasPlayingVideo) {
        mHasPlayingVideo = hasPlayingVideo;
    }

    /**
     * Inflates the layout, wires the button ids to onClick, fills in the work name, then makes the
     * window full-width, wrap-content and anchored to the bottom.
     */
    private void init(){
        setContentView(R.layout.dialog_sync_record);
        llChangeCover = (LinearLayout) findViewById(R.id.ll_change_cover);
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
        final User user = Constants.getUser();
        final String playerId = user.playerId;
        txt_name = (TextView) findViewById(R.id.txt_name);
        findViewById(R.id.btn_change_song_name).setOnClickListener(this);
        findViewById(R.id.btn_change_cover).setOnClickListener(this);
        viewChangeSongName = findViewById(R.id.ll_change_song_name);
        btn_upload = findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);
        // Shows the song name after a fixed "work:" label.
        txt_name.setText("作品：" + model.getSongName());
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);// 此处可以设置dialog显示的位置
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        window.setAttributes(lp);
    }

    @Override
    public void onClick(final View v) {
        // Clicks are dispatched by view id; delete is the only case that does not dismiss the
        // dialog immediately.
        switch (v.getId()) {
            case R.id.btn_upload:
                // The adapter does the upload; this branch is also reached through
                // btn_upload.callOnClick() from the upload prompt shown by share().
                adapter.upLoad(model);
                dismiss();
                break;
            case R.id.btn_cancel:
                this.dismiss();
                break;
            case R.id.btn_change_cover:
                Intent in = new Intent(getContext(), CoverActivity.class);
                // The filename derived from the cover URL is only passed when a cover exists, so
                // CoverActivity gets no PARAM_MODEL extra for a work without a cover.
                if(!TextUtils.isEmpty(model.getCover())){
                    in.putExtra("PARAM_MODEL", FileUtil.urlToFilename(model.getCover()));
                }
                in.putExtra("UID",model.uid);
                in.putExtra("PARAM_TYPE",type);
                // The activity is only launched when the context is a SyncRecordActivity; in any
                // other context nothing opens, but the dialog is still dismissed.
                if(mContext instanceof SyncRecordActivity){
                    ((SyncRecordActivity)mContext).startActivityForResult(in, COVER_REQUEST);
                }
                dismiss();
                break;
            case R.id.btn_change_song_name:
                // The rename dialog gets the same model and adapter so it can update the list
                // entry itself.
                ChangeNameDialog changeNameDialog = new ChangeNameDialog(mContext, model, adapter);
                changeNameDialog.show();
                dismiss();
                break;
            case R.id.btn_save:
                adapter.download(model);
                dismiss();
                break;
            case R.id.btn_share:
                share();
                dismiss();
                break;
            case R.id.btn_delete:
                // This dialog stays open behind the confirmation and is dismissed by either of its
                // buttons.
                showDeleteDialog();
                break;
            case R.id.btn_replay:
                // If another work is already being replayed, the user must confirm first; only the
                // positive button goes on to replayOnTv.
                if(mHasPlayingVideo){
                    Util.createAlertDialog(mContext, "当前正在回放其他作品，确定回放此作品吗？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE){
                                replayOnTv();
                            }else if(which == DialogInterface.BUTTON_NEGATIVE){
                                dialog.dismiss();
                            }
                        }
                    },"确定","取消").show();
                }else{
                    replayOnTv();
                }
                break;
        }
    }

    /**
     * Being connected is taken to mean that device info is present, which is the same check
     * replayOnTv makes.
     */
    public boolean isConnToBox() {
        return Constants.getDeviceInfo() != null;
    }

    private void showDeleteDialog() {
        Util.createAlertDialog(mContext, "作品删除后将无法恢复，确定删除？", true, "提示", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {//删除作品的请求；
                    // The delete request names the current user, the work uid and its source type.
                    DeleteVideoTask.DeleteVideoRequest deleteRequest = new DeleteVideoTask.DeleteVideoRequest(Constants.getUser().getId(), model.uid, model.sourceType);
                    DeleteVideoTask deleteVideoTask = new DeleteVideoTask(mContext, deleteRequest, new OnTaskCompleteListener<Boolean>() {
                        @Override
                        public void onTaskLoadMoreComplete(Boolean result) {

                        }

                        @Override
                        public void onTaskComplete(Boolean result) {
                            // Removes the row whenever the task reports completion, without
                            // looking at the Boolean result.
                            adapter.remove(model);
                        }

                        @Override
                        public void onTaskCancel() {

                        }

                        @Override
                        public void onTaskFailed(String errorMsg, int errorStatus) {
                            ToastUtil.showErrorToast("删除失败，请稍候尝试");
                        }
                    });
                    deleteVideoTask.start();
                    // Dismisses the menu right after the task starts, so the outcome shows up only
                    // as a list change or an error toast.
                    dismiss();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    SyncRecordDialog.this.dismiss();
                }
            }
        }, "确定", "取消", true, true).show();
    }

    /**
     * Sends a command that opens the recorded video on the connected box, built from the current
     * user and this model, then dismisses the dialog.
     */
    private void replayOnTv(){
        final User user = Constants.getUser();
        // With no box connected, the host activity is closed instead; if the context is not an
        // Activity, the cast exception is swallowed and the method simply returns.
        if(Constants.getDeviceInfo() == null){
            try{
                ((Activity)mContext).finish();
            }catch (Throwable ignore){
            }
            return;
        }
        // The device address is used as the base URL; each task's url field holds a path that gets
        // this address put in front of it.
        final String url = Constants.getDeviceInfo().getAddress();
        SongCommandTask.SongCommandRequest request = new SongCommandTask.SongCommandRequest();
        request.playerId = user.uid;
        request.deviceId = Constants.getDeviceInfo().deviceId;
        request.headPath = user.headImgPath;
        request.nickName = user.nickName;

        // The operation type and the whole model are serialized with Gson into the request body.
        SongCommandBodyForOperate bodyForOperate = new SongCommandBodyForOperate(SongCommandBodyForOperateType.RECORDED_VIDEO_OPEN,model);
        Gson gson = new Gson();
        request.body = gson.toJson(bodyForOperate);
        SongCommandTask task = new SongCommandTask(mContext, request, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean result) {

            }

            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskFailed(String errorMsg, int errorStatus) {
                // Only failure status 701 gets handling here: a dialog offers to start the program
                // on the box. Every other failure is ignored without telling the user.
                if (errorStatus == 701) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示");
                    builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");
                    builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starting the app is delayed 2000 ms after the user confirms. The
                            // device info is re-read at that moment, and nothing is started if the
                            // box disconnected during the delay.
                            MainHandlerUtil.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Constants.getDeviceInfo() == null) {
                                        return;
                                    }
                                    OpenBoxProgramTask.OpenBoxProgramRequest request = new OpenBoxProgramTask.OpenBoxProgramRequest(Constants.getDeviceInfo().deviceId);
                                    OpenBoxProgramTask task = new OpenBoxProgramTask(mContext, request, new OnTaskCompleteListener<Boolean>() {
                                        @Override
                                        public void onTaskComplete(Boolean result) {
                                            ToastUtil.showOkToast("已开启应用");
                                            BoxConnecetedStateController.getController().changeBoxConnectedState(18);
                                        }

                                        @Override
                                        public void onTaskLoadMoreComplete(Boolean result) {

                                        }

                                        @Override
                                        public void onTaskCancel() {

                                        }

                                        @Override
                                        public void onTaskFailed(String errorMsg, int errorStatus) {

                                        }
                                    });
                                    // Here the address is only prepended when it is non-empty,
                                    // unlike the replay task below, which always prepends it.
                                    if(!TextUtils.isEmpty(url)){
                                        task.url = url + task.url;
                                    }
                                    task.start();
                                }
                            },2000);
                        }
                    });
                    builder.setNegativeButton("取消",null);
                    builder.show();
                }
            }
        });
        task.url = url + task.url;
        task.start();
        dismiss();
    }

    /**
     * Branches on the upload status: uploaded works are shared directly, uploading works get a
     * wait toast, and any status other than 0, 1 or 2 does nothing.
     */
    private void share(){
        // upload status: 2 = uploaded, 0 = not uploaded, 1 = uploading
        if (model.getUploadStatus() == 2) {
            shareInternal();
        } else if (model.getUploadStatus() == 0) {
            // Rereads the local record by uid so that the status check and the later save work on
            // the stored copy, keeping the passed model when no row exists.
            VideoCopyDbHelper dbHelper = new VideoCopyDbHelper();
            VideoCopysModel recode = dbHelper.queryOne(model.uid);
            if (recode != null) {
                model = recode;
            }
            GetCompositionByIdTask.GetCompositionByIdRequest request = new GetCompositionByIdTask.GetCompositionByIdRequest(model.uid);
            new GetCompositionByIdTask(getContext(), request, new OnTaskCompleteListener<ArrayList<VideoCopysModel>>() {
                @Override
                public void onTaskComplete(ArrayList<VideoCopysModel> result) {
                    // A non-empty result means the server already holds the work: the first
                    // entry's uid becomes the composition id, the status is set to 2 and saved,
                    // and shareInternal then builds the share link from that id.
                    if (result != null && result.size() > 0) {
                        Log.e(TAG, "onTaskComplete: 查询uploadstatus 完毕！！！");
                        model.compositionId = result.get(0).uid;
                        model.uploadStatus = 2;
                        AbsDbHelper.saveOrUpdateDBModel(model, false);
                        MainHandlerUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                shareInternal();
                            }
                        });
                    } else {
                        // For type 0, both player-id branches show the same upload prompt;
                        // choosing upload triggers onClickListener, which clicks btn_upload.
                        if (type == TYPE_KTV) {
                            if(Constants.getUser().getId().equals(model.playerId)){
                                Log.e(TAG, "onTaskComplete: create AlertDialog");
                                MainHandlerUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.createAlertDialog(getContext(), "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消",false,true).show();
                                    }
                                });
                            }else{
                                MainHandlerUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.createAlertDialog(getContext(), "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消",false,true).show();
                                    }
                                });
                            }
                        }else if(type == TYPE_PIP){
                            MainHandlerUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    Util.createAlertDialog(getContext(), "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消",false,true).show();
                                }
                            });
                        }else if(type == 3){
                            MainHandlerUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    Util.createAlertDialog(getContext(), "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消",false,true).show();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onTaskLoadMoreComplete(ArrayList<VideoCopysModel> result) {

                }

                @Override
                public void onTaskCancel() {

                }

                @Override
                public void onTaskFailed(String errorMsg, int errorStatus) {
                    // A failed status query only shows a network toast; the model is left
                    // unchanged.
                    ToastUtil.showErrorToast("获取作品状态失败,请检查网络");
                }

            }).start();
        } else if (model.getUploadStatus() == 1) {
            ToastUtil.showErrorToast("作品上传中，请稍候");
        }

    }

    /**
     * Opens the share sheet for an uploaded work; the popup is created once and reused, and the
     * context must be an Activity for the cast to succeed.
     */
    private void shareInternal(){
        if(sharePopupWindow == null) {
            sharePopupWindow = new SharePopupWindow((Activity) mContext, SharePopupWindow.ShareType.photoAlbum);
        }
        // Uses the cover URL when one is set, otherwise a bundled default drawable.
        UMImage image = !TextUtils.isEmpty(model.cover)?new UMImage(mContext, model.cover):new UMImage(mContext, R.drawable.icon_share_default);
        if(TextUtils.isEmpty(model.nickName)){
            // Fills a missing nickname with the current user's nickname, which changes the model
            // in place.
            model.nickName = Constants.getUser().nickName;
        }
        // For song "A" by "B", the title is "A-B"; the link is the share base URL plus the
        // composition id plus "&tableType=1".
        String title = model.getSongName() +"-"+model.nickName;
        sharePopupWindow.showShareView(Constants.shareCompositionUrl +model.compositionId+"&tableType=1", title + " - 虫虫娱乐，最好的家庭娱乐APP", image, title, "虫虫娱乐，最好的家庭娱乐APP");
    }

    /**
     * Positive answer to the upload prompt from share(): it reuses the upload button's click
     * handler so the adapter uploads and the dialog dismisses, even though the dialog was already
     * dismissed after share().
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                btn_upload.callOnClick();
            }
        }
    };

    /**
     * Shows a plain cancelable notice that the work has not been uploaded, with only a cancel
     * button, which closes it.
     */
    private void showNeedSingerUploadDialog(){
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setMessage("该作品未上传");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

}

/*
 * A bottom action sheet for one album shown from AlbumListActivity, offering rename, cover change,
 * delete and cancel. Rename opens a cached input dialog whose confirm button runs
 * EditUserAlbumNameTask; on success it writes the name into the adapter's albumModel and refreshes
 * the list. Delete asks for confirmation, then runs DeleteUserAlbumTask and removes the album from
 * the adapter only when the task returns true. Cover change starts a photo screen for result with
 * request code 444, which the activity's onActivityResult must handle.
 */
package com.calsavex.funmily.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumListActivity;
import com.calsavex.funmily.activity.album.PhotosActivity;
import com.calsavex.funmily.activity.album.PhotosForSelectedActivity;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.task.my_album.DeleteUserAlbumTask;
import com.calsavex.funmily.task.my_album.EditUserAlbumNameTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.InputMethodUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

/**
 * 功能：影集（相册）
 */

public final class MyAlbumDialog extends Dialog implements View.OnClickListener{
    public static final String TAG = "MyAlbumDialog";
    private TextView txt_name;
    private AlbumModel model;
    private AlbumAdapter adapter;

    /**
     * Typed as AlbumListActivity because cover change writes its albumModel field and starts
     * activities for result on it.
     */
    private AlbumListActivity mContext;

    /**
     * init() must run before initListener(), since the listeners are attached to views from the
     * layout that init() sets.
     */
    public MyAlbumDialog(AlbumListActivity context, AlbumModel m, AlbumAdapter adapter) {
        super(context, R.style.context_munu_dialog);
        mContext = context;
        model = m;
        this.adapter = adapter;
        init();
        initListener();
    }
    private void init() {
        setContentView(R.layout.dialog_my_album);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_name.setText("相册:"+model.name);
        Window window = getWindow();
        //显示在底部并横向铺满
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }
    private void initListener(){
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_change_song_name).setOnClickListener(this);
        findViewById(R.id.btn_change_cover).setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Every branch dismisses this sheet; rename and delete first open their own dialogs, which
        // are separate windows and stay open.
        switch (v.getId()){
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_change_song_name://编辑影集名称
                createDialog();
                dismiss();
                break;
            case R.id.btn_delete://删除影集
                showDeleteDialog();
                dismiss();
                break;
            case R.id.btn_change_cover://修改封面
                // An empty album shows the error toast and then opens PhotosActivity instead of
                // the picker, using the same request code 444.
                if (model.photoCount == 0L) {
                    ToastUtil.showErrorToast("当前相册没有照片，不能修改封面");
                    Intent intent = new Intent(mContext, PhotosActivity.class);
                    intent.putExtra("model", model);
                    mContext.startActivityForResult(intent, 444);
                    dismiss();
                    return;
                }
                // The album is stored on the activity's albumModel field before the picker starts.
                mContext.albumModel = model;
                Intent intent = new Intent(mContext, PhotosForSelectedActivity.class);
                intent.putExtra("model", model);
                mContext.startActivityForResult(intent, 444);
                dismiss();
                break;
        }
    }
    /**
     * 修改影集名称的输入框
     */
    private Dialog dialog;
    private void createDialog() {
        // Built only on the first call and reused afterwards, so text typed earlier stays in the
        // input.
        if (dialog == null) {
            dialog = new Dialog(mContext,R.style.alert_dialog2);
            dialog.setContentView(R.layout.dialog_create_album);
            tv_content = (TextView) dialog.findViewById(R.id.tv_content);
            tv_input = (TextView) dialog.findViewById(R.id.tv_input);
            dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodUtil.hideInputMethod();
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = tv_input.getText().toString().trim();
                    // Whitespace-only or empty input is rejected and the dialog stays open for
                    // another try.
                    if (name.length() == 0) {
                        ToastUtil.showErrorToast("输入名称有误，请重新输入名称");
                        return;
                    }
                    // The album's id and createTime go with the new name and the current user's
                    // uid.
                    updateAlbumName(model.myalbumId, Constants.getUser().getUid(), name, model.createTime);
                }
            });
            dialog.setCanceledOnTouchOutside(false);
        }
        // The content text is hidden on every show, leaving only the input.
        tv_content.setVisibility(View.GONE);
        dialog.show();
        // The keyboard is requested 500 ms after show(), once the dialog is on screen.
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodUtil.showInputMethod(tv_input);
            }
        }, 500);
    }
    /**
     * Assigned in createDialog; null until it first runs.
     */
    private TextView tv_content;
    private TextView tv_input;

    /**
     * 修改影集名称
     */
    private void updateAlbumName(final String myalbumId, final String uid, final String name, long createTime) {
        EditUserAlbumNameTask.EditUserAlbumNameRequest request = new EditUserAlbumNameTask.EditUserAlbumNameRequest(myalbumId, uid, name, createTime);
        EditUserAlbumNameTask task = new EditUserAlbumNameTask(mContext, request, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean aBoolean) {
                // On success the input dialog closes, and the new name and list refresh apply only
                // when an adapter exists; the Boolean result is not checked.
                if (dialog != null)
                    dialog.dismiss();
                if (adapter != null) {
                    ToastUtil.showOkToast("修改相册名称成功");
                    // The name is written to the adapter's albumModel, not to this sheet's model.
                    adapter.albumModel.name = name;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTaskFailed(String errorMsg, int errorCode) {
                // Failure and cancel only close the input dialog; nothing else changes.
                if (dialog != null)
                    dialog.dismiss();
            }

            @Override
            public void onTaskCancel() {
                if (dialog != null)
                    dialog.dismiss();
            }

            @Override
            public void onTaskLoadMoreComplete(Boolean aBoolean) {

            }
        });
        // needToast is set before start().
        task.needToast = true;
        task.start();
    }
    /**
     * 弹出删除确认对话框
     */
    private void showDeleteDialog() {
        // A new confirmation dialog is built on each delete request, titled with the album name.
        final Dialog dialog = Util.createDialog2(mContext, model.name, "您确定要删除相册“" + model.name+"”吗？\n同时会将照片删除！", "确定", "取消", null);

        //确定按钮
        TextView negativeButton = (TextView) dialog.findViewById(R.id.btn_submit);
        //取消按钮
        TextView positiveButton = (TextView) dialog.findViewById(R.id.btn_cancel);
        // btn_right only closes the confirmation.
        dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteAlbum runs asynchronously, so the confirmation closes before the server
                // answers.
                deleteAlbum(model.myalbumId, Constants.getUser().getUid(), model.createTime);
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    /**
     * 删除影集
     */
    private void deleteAlbum(final String myalbumId, final String uid, long createTime) {
        DeleteUserAlbumTask.DeleteUserAlbumRequest request = new DeleteUserAlbumTask.DeleteUserAlbumRequest(myalbumId, uid, createTime);
        DeleteUserAlbumTask task = new DeleteUserAlbumTask(mContext, request, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean aBoolean) {
                // The album leaves the list only when the task returns true; the failure and
                // cancel callbacks do nothing.
                if (aBoolean) {
                    adapter.remove(myalbumId);
                    ToastUtil.showOkToast("删除相册成功");
                }
            }

            @Override
            public void onTaskLoadMoreComplete(Boolean aBoolean) {

            }

            @Override
            public void onTaskFailed(String errorMsg, int errorCode) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        task.needToast = true;
        task.start();
    }
}

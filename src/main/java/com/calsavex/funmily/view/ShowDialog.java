/*
 * Shows one shared dialog asking whether to open the program on the connected box. It is kept in
 * static fields, so calls made while it is visible do nothing. The device id comes from
 * Constants.getDeviceInfo, and no dialog is shown without one. Confirming starts
 * OpenBoxProgramTask for that id; on success it shows a toast and passes 18 to the
 * box-connected-state controller. Either button clears isShow. Back and outside touches are
 * disabled, so only the two buttons close the dialog.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

public class ShowDialog {

    public static   AlertDialog dialog;
    public static  boolean isShow;
    public static   String deviceId;
    public static void showDialog(final Context context){
        // All three checks are needed: a dialog left from a context that has gone fails isShowing,
        // so a new dialog is built even if isShow is still true.
        if (isShow && dialog != null && dialog.isShowing()) {
            return;
        }

        UdpReceiveModel infomation = Constants.getDeviceInfo();
        deviceId = infomation == null?null:infomation.deviceId;
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");
        builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                OpenBoxProgramTask.OpenBoxProgramRequest openBoxProgramRequest = new OpenBoxProgramTask.OpenBoxProgramRequest(deviceId);
                new OpenBoxProgramTask(context, openBoxProgramRequest, new OnTaskCompleteListener<Boolean>() {

                    @Override
                    public void onTaskComplete(Boolean aBoolean) {
                        ToastUtil.showOkToast("已开启应用");
                        BoxConnecetedStateController.getController().changeBoxConnectedState(18);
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


                }).start();
                // isShow is cleared as soon as the task starts, not when it completes, so a new
                // prompt can appear while the request is still running.
                isShow = false;
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isShow = false;
            }
        });

        // Any exception from showing the dialog is ignored, leaving dialog and isShow as they were
        // before this call.
        try {
            dialog =   builder.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            isShow = true;
        }catch (Exception e){}
    }
}

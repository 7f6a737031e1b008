/*
 * Builds a song command for one box from the given user and a typed operation on a song list, then
 * sends it to the box's request URL. The operation and song data are turned into a JSON body
 * string. When a send fails with error code 701, a dialog asks whether to start the singing
 * program on the box. If the user confirms, an open-program task is sent to the same base URL, and
 * on success a toast is shown and the shared box-connection state is set to 18. Nothing is sent
 * when no URL is known for the device.
 */
package com.calsavex.funmily.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.SongCommandBodyForOperate;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.box.VodList;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.calsavex.funmily.task.box.SongCommandTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

public class SongCommandManger {
    public static void sendSongCommond(final Context context, final String deviceId, User appUserInfo, SongCommandBodyForOperateType type, VodList data, OnTaskCompleteListener<Boolean> listener) {
        SongCommandTask.SongCommandRequest request = new SongCommandTask.SongCommandRequest();
        // appUserInfo must not be null; its uid, avatar path and nickname identify the sender to
        // the box.
        request.playerId = appUserInfo.uid;
        request.deviceId = deviceId;
        request.headPath = appUserInfo.headImgPath;
        request.nickName = appUserInfo.nickName;
        // The operation type and song data are wrapped together, and Gson serializes the wrapper
        // into the request body string.
        SongCommandBodyForOperate body = new SongCommandBodyForOperate(type, data);
        Gson gson = new Gson();
        request.body = gson.toJson(body);

        String url = BoxIpController.getBoxRequestUrl(deviceId);

        // A null or empty URL drops the command silently, so the caller's listener is never
        // called.
        if (!TextUtils.isEmpty(url)) {
            sendSongCommandTask(context, deviceId, request, url, listener);
        }
    }

    private static void sendSongCommandTask(final Context context, final String deviceId, SongCommandTask.SongCommandRequest request, final String url, OnTaskCompleteListener<Boolean> listener) {
        SongCommandTask task = new SongCommandTask(context, request, listener);
        if (!TextUtils.isEmpty(url)) {
            // The task's own url is a path suffix here, so the box base URL is put in front of it
            // to form the full address.
            task.url = url + task.url;
        }
        // This second listener is given to addListener and handles only the 701 failure; the
        // caller's listener was already given to the constructor.
        task.addListener(new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean result) {

            }

            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskFailed(String errorStr, int errorCode) {
                // Only code 701 opens the prompt; any other failure is ignored by this listener.
                if (errorCode == 701) {//需要开启汇k应用
                    // The context passed to sendSongCommond is used to build the dialog, so it
                    // must be one that can show a window.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");
                    builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The open request reuses the deviceId and base url captured from the
                            // outer method, so it targets the same box.
                            OpenBoxProgramTask.OpenBoxProgramRequest request = new OpenBoxProgramTask.OpenBoxProgramRequest(deviceId);
                            OpenBoxProgramTask task = new OpenBoxProgramTask(context, request, new OnTaskCompleteListener<Boolean>() {
                                @Override
                                public void onTaskComplete(Boolean result) {
                                    ToastUtil.showOkToast("已开启应用");
                                    // Tells the shared connection-state controller that the state
                                    // is now 18.
                                    BoxConnecetedStateController.getController().changeBoxConnectedState(18);
                                }

                                @Override
                                public void onTaskCancel() {

                                }

                                @Override
                                public void onTaskFailed(String errorStr, int errorCode) {

                                }

                                @Override
                                public void onTaskLoadMoreComplete(Boolean result) {

                                }
                            });
                            if (!TextUtils.isEmpty(url)) {
                                task.url = url + task.url;
                            }
                            task.start();
                        }
                    });
                    // A null listener means "取消" only closes the dialog.
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }

            }

            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }
        });
        // The task starts after the failure listener is attached, so a 701 reply is always caught.
        task.start();
    }
}

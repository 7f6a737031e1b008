/*
 * Handles the text decoded from a scanned QR code and routes it by content type. Codes for known
 * external apps either open the installed app or offer a browser download, this app's own codes
 * log the user in to a box by its device id, and anything else is copied to the clipboard.
 * startInteractionTask links the current user to the box held in the activity's fields. On success
 * it stores the box's address and ports in preferences, starts BoxConnectionService, returns the
 * box details to the caller and closes. Given a URL prefix, a watchdog on the main handler retries
 * once after 5 seconds, then falls back to a run without the prefix.
 */
package com.calsavex.funmily.util.zxing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.calsavex.funmily.abs.AbsCaptureActivity;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.activity.controller.BoxNetStateController;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.BoxInteractionStatus;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.service.BoxConnectionService;
import com.calsavex.funmily.task.box.InteractionTask;
import com.calsavex.funmily.task.songHandler.GetCompositionListByPlayerTask;
import com.calsavex.funmily.task.userHandler.LogInByQRCodeTask;
import com.calsavex.funmily.util.QRCodeContentUtil;
import com.calsavex.funmily.util.ScanResultUtil;
import com.calsavex.funmily.util.Util;
import com.calsavex.funmily.view.BoxStateLayout;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;

public class CaptureActivity extends AbsCaptureActivity {
    private String deviceId;
    private String ip;
    private int httpPort;
    private String chatPort;
    /**
     * Read once, when the activity instance is created, so later scans in the same activity send
     * this same user's id, nickname and avatar path.
     */
    private User user = Constants.getUser();
    /**
     * Counts watchdog timeouts of the prefixed interaction request; it is reset to 0 on success
     * and before the unprefixed fallback run.
     */
    private int failCount = 0;
    /**
     * The interaction request in flight; the watchdog cancels and restarts this same object, and a
     * fallback run replaces it.
     */
    private InteractionTask task;
    /**
     * Set only by a successful interaction; the watchdog reads it to decide whether to stop or
     * retry.
     */
    private boolean isTaskSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handleDecode(Result obj, Bitmap barcode) {
        super.handleDecode(obj, barcode);
        String result = obj.getText();
        // A decode with no text only shows an error toast and leaves the activity open for another
        // scan.
        if (result.equals("")) {
            ToastUtil.showErrorToast("Scan failed!");
        } else {
            QRCodeContentUtil.ContentType type = QRCodeContentUtil.analyzeContentType(result);
            switch (type) {
                case YCH_KTV:
                case CC_SCHOOL:
                case CC_SCHOOL_WEB:
                    if (QRCodeContentUtil.isPackageInstalled(type.getPackageName(), getPackageManager())) {
                        //若安装则直接打开
                        if (QRCodeContentUtil.isPackageInstalled(type.getPackageName(), getPackageManager())) {
                            final String packageName = type.getPackageName();
                            // Unlike the browser branch below, this path does not finish the
                            // activity after launching the other app.
                            Util.createAlertDialog(this, "是否打开" + QRCodeContentUtil.getAppNameByPackage(this, type.getPackageName()),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //根据包名打开对应的apk应用
                                            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                                            startActivity(intent);
                                        }
                                    }, "确定", "取消", true, true).show();
                        }
                    } else {
                        //若没安装则跳转链接地址
                        final Uri finaluri = Uri.parse(result);
                        Util.createAlertDialog(this, "打开浏览器并下载?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // -1 is DialogInterface.BUTTON_POSITIVE, so only the
                                            // positive button opens the download link and closes
                                            // the scanner; any other button leaves the scanner
                                            // open.
                                            case -1: {
                                                Intent intent = new Intent("android.intent.action.VIEW", finaluri);
                                                startActivity(intent);
                                                finish();
                                            }
                                            break;
                                        }
                                    }
                                }, "确定", "取消", true, true).show();
                    }
                    break;
                // This app's own code carries the box id in "ych": log in to that box.
                case CC_FUNMILY:
                    // Only the first field of the parsed code is used, as the device id for the
                    // login request.
                    deviceId = ScanResultUtil.getQRCodeDetail(result)[0];
                    startLoginByQRcodeTask();
                    break;
                case UNKNOWN:
                    //复制到剪切板
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText(null, result);
                    cm.setPrimaryClip(mClipData);
                    // The toast echoes the full scanned text before the scanner closes.
                    ToastUtil.showOkToast("扫描结果：" + result + " 已复制到剪贴板");
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    public void startInteractionTask(final String url) {
        // The request carries the device id from the activity's field, plus the current user's
        // player id, nickname and avatar path.
        InteractionTask.InteractionRequest request = new InteractionTask.InteractionRequest(deviceId, user.playerId, user.nickName, user.headImgPath);
        task = new InteractionTask(this, request, new
                OnTaskCompleteListener<BoxInteractionStatus>() {
                    @Override
                    public void onTaskComplete(BoxInteractionStatus obj) {
                        //获取该设备的作品列表
                        GetCompositionListByPlayerTask.GetCompositionByPlayerRequest request = new GetCompositionListByPlayerTask.GetCompositionByPlayerRequest(
                                obj.receiveModel != null ? obj.receiveModel.deviceId : deviceId);
                        new GetCompositionListByPlayerTask(getActivity(), request).start();
                        // The old address is cleared before the new box's address and device info
                        // are recorded further down.
                        Constants.clearAddress();
                        isTaskSuccess = true;
                        failCount = 0;

                        // When the box returns no model, build one from the scanned fields so the
                        // saved preferences and device info are always filled; a chatPort that was
                        // never scanned stays 0.
                        if (obj.receiveModel == null) {
                            obj.IsInteraction = true;
                            obj.receiveModel = new UdpReceiveModel();
                            obj.receiveModel.deviceId = deviceId;
                            obj.receiveModel.address = ip;
                            obj.receiveModel.port = httpPort;
                            obj.receiveModel.chatPort = TextUtils.isEmpty(chatPort) ? 0 : Integer.valueOf(chatPort);
                            obj.receiveModel.deviceName = "";
                        }

                        PreferencesUtil.writeString("deviceId", obj.receiveModel.deviceId);
                        PreferencesUtil.writeString("ip", obj.receiveModel.address);
                        PreferencesUtil.writeInt("httpPort", obj.receiveModel.port);
                        PreferencesUtil.writeString("chatPort", obj.receiveModel.chatPort + "");
                        PreferencesUtil.writeString("deviceName", obj.receiveModel.deviceName);

                        // A model filled in above always takes this branch, since IsInteraction
                        // was just set true; only a box-returned model with IsInteraction false
                        // marks the box state as STATE_UNDEVICE.
                        if (obj.IsInteraction) {
                            if (!TextUtils.isEmpty(url)) {
                                // The router address is rebuilt from the activity's ip and
                                // httpPort only on a run started with a URL prefix; an unprefixed
                                // run leaves it as cleared.
                                Constants.routerAddr = BoxIpController.getAddress(ip, httpPort);
                            }
                            Constants.saveDeviceInfo(obj.receiveModel);
                        } else {
                            BoxNetStateController.getController().changeBoxState(BoxStateLayout.STATE_UNDEVICE);
                        }

                        //启动盒子连接服务
                        Intent itntaSvr = new Intent();
                        // The service gets the activity's ip field but the chat port from the
                        // model, which is 0 when the model was filled in without a scanned
                        // chatPort.
                        itntaSvr.putExtra("ip", ip);
                        itntaSvr.putExtra("port", obj.receiveModel.chatPort);
                        itntaSvr.setClass(CaptureActivity.this, BoxConnectionService.class);
                        MApplication.getInstance().startService(itntaSvr);

                        //返回设备信息
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        // The caller receives the activity's own ip, deviceId and httpPort, not
                        // the values the box reported in its model.
                        b.putString("ip", ip);
                        b.putString("deviceId", deviceId);
                        b.putInt("httpPort", httpPort);
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);
                        setHasFinishAnimation(true);
                        finish();
                        ToastUtil.showOkToast("扫描成功,可与盒子互动");
                    }

                    @Override
                    public void onTaskCancel() {

                    }

                    @Override
                    public void onTaskFailed(String message, int resultCode) {
                        // Only the unprefixed run reports failures here, so failed prefixed
                        // attempts stay silent while the watchdog retries them.
                        if (TextUtils.isEmpty(url)) {
                            ToastUtil.showErrorToast(message + ":" + resultCode);
                        }
                    }

                    @Override
                    public void onTaskLoadMoreComplete(BoxInteractionStatus obj) {

                    }
                });

        if (!TextUtils.isEmpty(url)) {
            // The prefix goes in front of the task's own url, so the same request path is tried
            // against the given base first.
            task.url = url + task.url;
        }
        task.needFailedToast = false;
        task.start();
        // The watchdog is armed only for prefixed runs, so the unprefixed fallback has no timeout
        // and no retry.
        if (!TextUtils.isEmpty(url)) {
            MainHandlerUtil.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Once the activity is closing, the watchdog stops
                                                // without cancelling the task or posting itself
                                                // again.
                                                if (isFinishing()) {
                                                    return;
                                                }
                                                if (!isTaskSuccess && task != null) {
                                                    task.cancel();
                                                    // Example: the first timeout makes failCount 1, so
                                                    // the task restarts and the check runs again 5
                                                    // seconds later. A second timeout makes it 2, so the
                                                    // prefixed path is abandoned after about 10 seconds.
                                                    failCount++;
                                                    if (failCount < 2) {
                                                        task.start();
                                                        // Any pending copy of this runnable is removed
                                                        // before reposting, so at most one watchdog check is
                                                        // queued.
                                                        MainHandlerUtil.removeCallbacks(this);
                                                        MainHandlerUtil.postDelayed(this, 5000);
                                                    } else {
                                                        MainHandlerUtil.removeCallbacks(this);
                                                        if (!TextUtils.isEmpty(url)) {
                                                            // Reset before the fallback so a later prefixed run
                                                            // starts counting from 0 again.
                                                            failCount = 0;
                                                            // A null url runs the task against its own url with
                                                            // no watchdog, and its failures are shown as a
                                                            // toast.
                                                            startInteractionTask(null);
                                                        }
                                                    }

                                                } else {
                                                    // On success, or with no task, the watchdog removes
                                                    // itself and is not posted again.
                                                    MainHandlerUtil.removeCallbacks(this);
                                                }
                                            }
                                        }
                    , 5000);
        }
    }

    /**
     * 二维码登录
     */
    private void startLoginByQRcodeTask() {
        // Logs in with the device id parsed from the scanned code.
        LogInByQRCodeTask.LogInByORCodeRequest request = new LogInByQRCodeTask.LogInByORCodeRequest(deviceId);
        new LogInByQRCodeTask(this, request, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean obj) {
                // Only a successful login closes the scanner; a cancel or failure does nothing
                // here, so the scanner stays open.
                setHasFinishAnimation(true);
                finish();
                ToastUtil.showOkToast("登录成功");
            }

            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskFailed(String message, int resultCode) {

            }

            @Override
            public void onTaskLoadMoreComplete(Boolean obj) {

            }
        }).start();
    }
}

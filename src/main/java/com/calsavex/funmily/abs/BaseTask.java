/*
 * Base class for network tasks: it builds the request headers and turns each JSON reply into a
 * typed result or a failure. When a request runs, initHeaders fills a shared set of device headers
 * once, then builds fresh per-request headers with a timestamp, an auth digest, location and user
 * fields. handleResponse routes the reply: a success goes to the subclass's praseJson, code 701
 * cancels the task and updates the UI on the main thread, and other codes call failed with a
 * message.
 */
package com.calsavex.funmily.abs;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.calsavex.bdlocationlib.MyLocationManager;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.util.Util;
import com.calsavex.funmily.view.ShowDialog;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseTask<T extends Serializable> extends AbsTask<T> {

    public BaseTask(Context context, BaseRequest params,
            OnTaskCompleteListener<T> mCompleteListener) {
        // The listener may be null; the two-argument constructor passes null.
        super(context, params, mCompleteListener);
        progressDialogType = 1;
    }

    public BaseTask(Context context, BaseRequest params) {
        this(context, params, null);
    }

    @Override
    protected T handleResponse(String result) throws Throwable {
        JSONObject json = new JSONObject(result);
        LogUtil.e("request", getClass().getSimpleName() + ":" + result);
        // Either a "success" result or a non-empty "url_short" field counts as success, so replies
        // without a "result" field can still succeed.
        if (json.optString("result").equals("success")
                || (json.optString("url_short").length() > 0)) {
            T p = praseJson(json);
            if (p != null) {
                return p;
            } else {
                // A null parse result is also a failure, reported with no message and code 0.
                failed(null, 0);
                return null;
            }
        } else {
            int returnCode = json.optInt("returnCode");
            String returnMsg = json.optString("returnMsg");
            LogUtil.i("request", getClass().getSimpleName() + ":" + returnCode + ":"
                    + returnMsg);
            if (returnCode == 701) {
                // The state change and dialog must run on the main thread, so they are posted
                // there rather than run on the thread that handles the response.
                MainHandlerUtil.post(new Runnable() {

                    @Override
                    public void run() {
                        BoxConnecetedStateController.getController().changeBoxConnectedState(23);
                        AbsActivity act = ActivityMgr.getInstance().getCurrentActivity();
                        if (act != null) {
                            ShowDialog.showDialog(act);
                        }
                    }
                });
                // Cancelling here means failed is never called for code 701.
                cancel();
                return null;
            }

            // Codes above 1000 hide the server message; for example, code 1002 gives "数据异常:1002".
            if (returnCode > 1000) {
                failed("数据异常:" + returnCode, returnCode);
            } else {
                // When Constants.v is positive, the subclass name is put before the message, for
                // example "LoginTask:bad token:5".
                if (Constants.v > 0) {
                    failed(getClass().getSimpleName() + ":" + returnMsg
                            + ":" + returnCode, returnCode);
                } else {
                    failed(returnMsg + ":" + returnCode, returnCode);
                }
            }
            return null;
        }
    }

    @Override
    protected String getRequesturl() {
        return Constants.requesturl;
    }

    @Override
    protected final HashMap<String, String> initHeaders() {
        // The shared header map is rebuilt only when it is missing or lacks any of its three key
        // fields, so later tasks reuse the same map.
        if (headers == null || !headers.containsKey("deviceId")
                || !headers.containsKey("clientVersion")
                || !headers.containsKey("fromType")) {
            headers = new HashMap<String, String>();
            headers.put("fromType", "1");
            headers.put("apptype", "1");
            headers.put("channel", Constants.UMENG_CHANNEL);
            headers.put("clientVersion", String.valueOf(AbsApplication.VERSION_CODE));
            headers.put("systemVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
            headers.put("device", android.os.Build.MODEL);
            headers.put("deviceId", AbsApplication.DEVICEID);
        }
        // This local map shadows the shared field; it is new for each request and is the one
        // returned.
        HashMap<String, String> headers = new HashMap<String, String>();

        long currentTime = System.currentTimeMillis();
        headers.put("currentTime", String.valueOf(currentTime));
        String url = getUrl();
        LogUtil.e("request", getClass().getSimpleName() + ":" + url);
        // authCode: digest of device id, timestamp and the request path with slashes removed
        String start = "://";
        url = url.substring(url.indexOf("/",
                url.indexOf(start) + start.length()));
        url = url.replace("/", "");
        headers.put("authCode",
                Util.getMessageDigest(AbsApplication.DEVICEID + currentTime + url));
        headers.put("systemVersion", Constants.systemVersion);
        headers.put("appType", "1");

        BDLocation bl = MyLocationManager.getInstance(MApplication.getInstance()).getLocation();
        if (bl != null) {
            headers.put("clientLongitude", String.valueOf(bl.getLongitude()));
            headers.put("clientLatitude", String.valueOf(bl.getLatitude()));
        }

        User user = Constants.getUser();
        if (user != null) {
            headers.put("token", user.token);
            headers.put("playerId", user.playerId);
        } else {
            headers.remove("token");
            headers.remove("playerId");
        }

        // The shared headers are merged last, so their "systemVersion" (the SDK level) replaces
        // the value set above.
        headers.putAll(AbsTask.headers);
        if (LogUtil.allowLog()) {
            for (String key : headers.keySet()) {
                // Token values are masked so they never appear in the log.
                LogUtil.e("request", key + " ：" + ("token".equals(key) ? "***" : headers.get(key)));
            }
        }
        return headers;
    }
}

/*
 * Asks the box for the video it is currently playing and maps the reply's items value into a
 * VideoCopysModel with Gson. Both the URL and the request's deviceId come from
 * Constants.getDeviceInfo(). The URL is the device address plus the command path, and deviceId is
 * filled in by the request's init override.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.google.gson.Gson;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetCurrentVideoTask extends BaseTask<VideoCopysModel> {


    public GetCurrentVideoTask(Context context, BaseRequest request, OnTaskCompleteListener<VideoCopysModel> listener) {
        super(context, request, listener);
    }

    public GetCurrentVideoTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected String getApiMethodName() {
        // With no device info, the method name is an empty string.
        if(Constants.getDeviceInfo() != null)
            return Constants.getDeviceInfo().getAddress() + "family/command/currentVideo";
        else
            return "";
    }

    @Override
    protected VideoCopysModel praseJson(JSONObject jsonObject) throws Throwable {
        String songInfo = jsonObject.optString("items");
        Gson gson = new Gson();
        VideoCopysModel videoCopysModel = gson.fromJson(songInfo, VideoCopysModel.class);


        // A null parse result, as for an empty or missing items value, is replaced by an empty
        // model, so this method never returns null.
        if(videoCopysModel == null) videoCopysModel = new VideoCopysModel();

        return videoCopysModel;
    }

    public static class GetCurrentVideoRequest extends BaseRequest {

        public String deviceId;

        /**
         * Sets nothing; deviceId is filled in init.
         */
        public GetCurrentVideoRequest() {
        }

        @Override
        protected void init() {
            UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
            if (deviceInfo != null) {
                deviceId = deviceInfo.deviceId;
            }
        }

    }
}

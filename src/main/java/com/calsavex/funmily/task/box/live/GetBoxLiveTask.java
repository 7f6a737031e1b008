/*
 * Fetches the box's current live state for a device and turns items.liveInfo into a BoxLiveInfo.
 * The result is null when either object is missing, so listeners must check for null.
 */
package com.calsavex.funmily.task.box.live;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.BoxLiveInfo;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 得到盒子当前的直播状态
 */
public class GetBoxLiveTask extends BaseTask<BoxLiveInfo> {

    public String url = "family/command/getBoxLive";

    public GetBoxLiveTask(Context ctx, BaseRequest params, OnTaskCompleteListener<BoxLiveInfo> listener) {
        super(ctx, params, listener);
    }

    @Override
    protected String getApiMethodName() {
        return url;
    }

    @Override
    protected BoxLiveInfo praseJson(JSONObject jsonObject) throws Throwable {
        JSONObject items = jsonObject.optJSONObject("items");
        // Both "items" and the "liveInfo" inside it must be JSON objects; anything else falls
        // through to null.
        if (items != null) {
            JSONObject liveInfo = items.optJSONObject("liveInfo");
            if (liveInfo != null) {
                return new BoxLiveInfo(liveInfo);
            }
        }
        return null;
    }

    @Override
    protected void init() {
        super.init();
        // This is set after the base defaults, so this task opts into the base class's restart
        // behaviour.
        this.needRestart = true;
    }

    public static class GetBoxLiveRequest extends BaseRequest {
        public String deviceId;
        public GetBoxLiveRequest(String deviceId) {
            this.deviceId = deviceId;
        }

    }
}

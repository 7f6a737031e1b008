/*
 * Asks the box to switch its live status for a player and device, and reads back the resulting
 * state from items.liveInfo as a BoxLiveInfo, or null if the response lacks it. Parsing matches
 * GetBoxLiveTask, so both tasks hand listeners the same model.
 */
package com.calsavex.funmily.task.box.live;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.BoxLiveInfo;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 转换盒子当前直播的状态
 */
public class ToggleLiveStatusTask extends BaseTask<BoxLiveInfo> {

    public String url = "family/command/toggleLiveStatus";

    public ToggleLiveStatusTask(Context ctx, BaseRequest params, OnTaskCompleteListener<BoxLiveInfo> listener) {
        super(ctx, params, listener);
    }

    @Override
    protected String getApiMethodName() {
        return url;
    }

    @Override
    protected BoxLiveInfo praseJson(JSONObject jsonObject) throws Throwable {
        JSONObject items = jsonObject.optJSONObject("items");
        // A missing "items" object, or no "liveInfo" inside it, yields null rather than an
        // exception.
        if (items != null) {
            JSONObject liveInfo = items.optJSONObject("liveInfo");
            if (liveInfo != null) {
                return new BoxLiveInfo(liveInfo);
            }
        }
        return null;
    }

    public static class ToggLiveStatusRequest extends BaseRequest {
        /**
         * @param deviceId 盒子id
         */
        public ToggLiveStatusRequest(String playerId,String deviceId,int status){
            // All three values are required positionally. status is a plain int sent as given,
            // with no range check here.
            this.playerId=playerId;
            this.deviceId=deviceId;
            this.status=status;
        }
        public String deviceId;
        public String playerId;
        public int status;
    }
}

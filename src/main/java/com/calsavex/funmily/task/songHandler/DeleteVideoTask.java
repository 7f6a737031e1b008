/*
 * Sends a delete command for one video directly to the box device, using the address from
 * Constants.getDeviceInfo() as the request URL. The command path depends on the request's
 * sourceType, which is read only to make that choice.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class DeleteVideoTask extends BaseTask<Boolean> {
    public DeleteVideoTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    public DeleteVideoTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected String getApiMethodName() {
        // A sourceType of 4 routes to the courseware path; any other value, or a request of any
        // type other than DeleteVideoRequest, goes to the family path.
        if (request instanceof DeleteVideoRequest && ((DeleteVideoRequest) request).sourceType == 4) {
            return "courseware/command/deleteVideo";
        }
        return "family/command/deleteVideo";
    }

    @Override
    protected String getRequesturl() {
        // Reads getDeviceInfo() without a null check, so device info must be set before this task
        // runs.
        return Constants.getDeviceInfo().getAddress();
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        return true;
    }

    public static class DeleteVideoRequest extends BaseRequest {
        public String playerId;
        public String uid;
        /**
         * Read by getApiMethodName to choose between the two command paths.
         */
        @NotRequestValue
        public int sourceType;//4 表示删除的是课件视频

        public DeleteVideoRequest(String playerId, String uid, int sourceType) {
            this.playerId = playerId;
            this.uid = uid;
            this.sourceType = sourceType;
        }
    }
}

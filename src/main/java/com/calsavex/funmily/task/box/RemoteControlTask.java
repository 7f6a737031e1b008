/*
 * Sends a remote-control event to the fixed "/boxcenter/remotecontrol" path, with a request
 * carrying an event code plus optional player, device, sender and body fields. The result is
 * always false, whatever the server returns.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class RemoteControlTask extends BaseTask<Boolean> {

    /**
     * This field is public and mutable, so callers may point the task at another path before it
     * starts.
     */
    public String url = "/boxcenter/remotecontrol";

    public RemoteControlTask(Context ctx, BaseRequest params,
                             OnTaskCompleteListener<Boolean> listener) {
        super(ctx, params, listener);
    }

    public RemoteControlTask(Context ctx, BaseRequest params) {
        super(ctx, params);
    }

    @Override
    protected String getApiMethodName() {
        return url;
    }

    @Override
    protected Boolean praseJson(JSONObject paramJSONObject) throws Throwable {
        return false;
    }

    public static class RemoteControlTaskRequest extends BaseRequest {
        public String playerId;
        public String deviceId;
        public String eventCode;
        public String nickName;
        public String headPath;
        public String body;

        /**
         * Only eventCode is set here; the other fields stay null until the caller assigns them.
         */
        public RemoteControlTaskRequest(String eventCode) {
            this.eventCode = eventCode;
        }
    }
}

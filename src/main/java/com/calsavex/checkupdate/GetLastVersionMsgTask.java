/*
 * Defines the request task that fetches the latest version message. It supplies the base address
 * from UpdateManager.server and the path "/version/getLastVersionMsg", and turns the inherited
 * header flag off. It parses a response into a GetLastVersionMsgResult built from its "items"
 * object. The nested request class carries the type, player id and client version to send.
 */
package com.calsavex.checkupdate;

import android.content.Context;
import android.util.Log;

import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class GetLastVersionMsgTask extends AbsTask<GetLastVersionMsgResult> {

    private static final String TAG = "GetLastVersionMsgTask";

    public GetLastVersionMsgTask(Context context,
            GetLastVersionMsgRequest request,
            OnTaskCompleteListener<GetLastVersionMsgResult> listener) {
        super(context, request, listener);
    }

    public GetLastVersionMsgTask(Context context,
            GetLastVersionMsgRequest request) {
        super(context, request);
    }

    @Override
    protected GetLastVersionMsgResult praseJson(JSONObject jsonObject)
            throws Throwable {

        // The raw response is logged only when UpdateManager.v is positive.
        if (UpdateManager.v > 0) {
            Log.i(TAG, "GetLastVersionMsgTask:" + jsonObject.toString());
        }
        // optJSONObject yields null when "items" is missing or is not an object, and that null
        // goes into the result.
        return new GetLastVersionMsgResult(jsonObject.optJSONObject("items"));

    }

    @Override
    protected void init() {
        this.needHeader = false;
    }

    @Override
    protected String getRequesturl() {
        Log.e("nero", "GetLastVersionMsgTask:" + UpdateManager.server);
        return UpdateManager.server;
    }

    @Override
    protected String getApiMethodName() {
        return "/version/getLastVersionMsg";
    }

    public final static class GetLastVersionMsgRequest extends AbsRequest {

        /**
         * Stores all three values, so type's default of 0 is always overwritten; which log line
         * runs depends on NewUpdateManager.v.
         */
        public GetLastVersionMsgRequest(int type, String playerId,
                String clientVersion) {
            this.type = type;
            this.playerId = playerId;
            this.clientVersion = clientVersion;
            if (NewUpdateManager.v > 0) {
                Log.i(TAG, "GetLastVersionMsgRequest:type=" + type + "&playerId=" + playerId + "&clientVersion=" + clientVersion);
            } else {
                Log.i(TAG, "NewGetLastVersionMsgRequest: playerId:" + playerId);
            }

        }

        public String clientVersion;
        public int type = 0;
        public String playerId;
    }
}

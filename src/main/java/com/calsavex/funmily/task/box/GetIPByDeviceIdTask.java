/*
 * Looks up a box's network address via "box/getIPByDeviceId" and maps the nested object at
 * items.data onto BoxIpModel with Gson. The request sends a single field named groupId.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.google.gson.Gson;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.BoxIpModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetIPByDeviceIdTask extends BaseTask<BoxIpModel> {

    public GetIPByDeviceIdTask(Context context, BaseRequest request,
                               OnTaskCompleteListener<BoxIpModel> onTaskCompleteListener) {
        super(context, request, onTaskCompleteListener);

    }

    @Override
    protected BoxIpModel praseJson(JSONObject json)
            throws Throwable {
        // getJSONObject, unlike optJSONObject, throws JSONException when "items" or "data" is
        // missing or not an object. That exception leaves praseJson instead of producing a null
        // model.
        JSONObject resultobj = json.getJSONObject("items");
        JSONObject ipobj = resultobj.getJSONObject("data");
        // Gson matches JSON keys to BoxIpModel fields by name; keys with no matching field are
        // ignored.
        return new Gson().fromJson(ipobj.toString(),BoxIpModel.class);

    }

    @Override
    protected String getApiMethodName() {
        return "box/getIPByDeviceId";
    }

    public static class GetIPByDeviceIdRequest extends BaseRequest {

        public String groupId;

        public GetIPByDeviceIdRequest(String groupId) {
            this.groupId = groupId;
        }
    }
}

/*
 * Reads a song count for one device from the box. The request carries a deviceId, and praseJson
 * returns items.count.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class VodSongCountTask extends BaseTask<Integer> {

    public String url = "family/command/vodSongCount";

    public VodSongCountTask(Context ctx, BaseRequest params, OnTaskCompleteListener<Integer> listener) {
        super(ctx, params, listener);
    }

    @Override
    protected String getApiMethodName() {
        return url;
    }

    @Override
    protected Integer praseJson(JSONObject paramJSONObject) throws Throwable {
        JSONObject items = paramJSONObject.optJSONObject("items");
        // A missing "items" object gives 0, and optInt also gives 0 when "count" is absent or not
        // numeric, so a result of 0 cannot tell an empty count from a missing one.
        if (items!=null){
            int count=items.optInt("count");
            return count;
        }
        return 0;
    }


    @Override
    protected void init() {
        super.init();
    }

    public static class VodSongCountRequest extends BaseRequest {
        public String deviceId;

        public VodSongCountRequest(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}

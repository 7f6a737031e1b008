/*
 * Asks for box status and turns the items array of the reply into a list of RemoteBean, one per
 * element, with each bean reading its own JSON object. When Constants.routerAddr is set, the
 * command path is prefixed with it; otherwise the bare method name is returned.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.ListTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.RemoteBean;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBoxStatusTask extends ListTask<RemoteBean> {
    public GetBoxStatusTask(Context context, BaseRequest request) {
        super(context, request);
    }

    public GetBoxStatusTask(Context context, BaseRequest request, OnTaskCompleteListener<ArrayList<RemoteBean>> listener) {
        super(context, request, listener);
    }

    @Override
    protected String getApiMethodName() {
        // The slash comes from the literal, so a routerAddr without a trailing slash joins
        // cleanly, for example R becomes R/family/command/boxStatus.
        if (!TextUtils.isEmpty(Constants.routerAddr)) {
            return Constants.routerAddr + "/family/command/boxStatus";
        } else {
            return "family/command/boxStatus";
        }
    }

    @Override
    protected ArrayList<RemoteBean> praseJson(JSONObject jsonObject) throws Throwable {
        ArrayList<RemoteBean> result = new ArrayList<>();
        JSONArray arr = jsonObject.optJSONArray("items");
        // A missing or empty items array gives an empty list rather than null.
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws if an element is not an object, which ends the parse.
                JSONObject jb = arr.getJSONObject(i);
                result.add(new RemoteBean(jb));
            }
        }

        return result;
    }


    public static class GetBoxStatusRequest extends BaseRequest {
        public String deviceId;

        public GetBoxStatusRequest(String deviceId) {
            this.deviceId = deviceId;
        }
    }


}

/*
 * Fetches compositions by file id from getCompositionById and maps the items value of the reply
 * directly into a list of VideoCopysModel with Gson, so matching follows that model's Gson field
 * names. The request carries only fileId.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetCompositionByIdTask extends BaseTask<ArrayList<VideoCopysModel>> {
    public static final String TAG = "GetCompositionByIdTask";

    public GetCompositionByIdTask(Context context, BaseRequest request,
                                  OnTaskCompleteListener<ArrayList<VideoCopysModel>> listener) {
        super(context, request, listener);
    }

    public GetCompositionByIdTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected ArrayList<VideoCopysModel> praseJson(JSONObject jsonObject) throws Throwable {
        // optString turns the items array back into JSON text for Gson to parse; a missing items
        // key gives an empty string.
        String listJsonStr = jsonObject.optString("items");

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // VideoCopysModel elements instead of maps; Gson returns null for an empty string.
        ArrayList<VideoCopysModel> videoCopysModelList = gson.fromJson(listJsonStr, new TypeToken<ArrayList<VideoCopysModel>>() {
        }.getType());

        return videoCopysModelList;
    }

    @Override
    protected String getApiMethodName() {
        return "composition/compositionHandler/getCompositionById";
    }

    public static class GetCompositionByIdRequest extends BaseRequest {

        public String fileId;

        public GetCompositionByIdRequest(String fileId) {
            this.fileId = fileId;
        }
    }
}

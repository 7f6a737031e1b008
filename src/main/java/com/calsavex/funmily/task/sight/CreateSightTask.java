/*
 * Saves a short video record to the server through saveMiniComposition and turns the reply into a
 * small bean. The caller builds a CreateSightRequest, either from separate strings or from a
 * VideoCopysModel, and passes it to a constructor, with or without a completion listener.
 * praseJson reads uid, path and frontCover out of the items.data object of the reply. The
 * request's actionType carries one of the two action constants declared on the request.
 */
package com.calsavex.funmily.task.sight;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.Serializable;

import org.json.JSONObject;

public class CreateSightTask extends BaseTask<CreateSightTask.SightInfoBean> {

    public CreateSightTask(Context context, BaseRequest request,
                           OnTaskCompleteListener<SightInfoBean> listener) {
        super(context, request, listener);
    }

    public CreateSightTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected SightInfoBean praseJson(JSONObject jsonObject) throws Throwable {
        SightInfoBean result = new SightInfoBean();
        // The fields sit two levels down, under items and then data; optString gives an empty
        // string for any key that is absent.
        JSONObject dataObj = jsonObject.optJSONObject("items").optJSONObject("data");
        result.uid = dataObj.optString("uid");
        result.path = dataObj.optString("path");
        result.frontCover = dataObj.optString("frontCover");
        return result;
    }

    @Override
    protected String getApiMethodName() {
        return "miniComposition/miniCompositionHandler/saveMiniComposition";
    }

    /**
     * Holds the three values read from the reply; each is an empty string when its key is missing.
     */
    public static class SightInfoBean implements Serializable {
        public String uid;
        public String path;
        public String frontCover;
    }

    public static class CreateSightRequest extends BaseRequest {
        /**
         * Values meant for actionType: "0" for a new record, "1" for an existing one.
         */
        public static final String action_create = "0";
        public static final String action_update = "1";

        public String fileId;
        public String name;
        public String playedTimes;
        public String path;
        public String frontCover;
        public String requestId;
        public String actionType;


        /**
         * The uid argument is stored in fileId; the request has no uid field.
         */
        public CreateSightRequest(String uid, String name, String playedTimes, String path, String frontCover, String requestId, String actionType) {
            this.fileId = uid;
            this.name = name;
            this.playedTimes = playedTimes;
            this.path = path;
            this.frontCover = frontCover;
            this.requestId = requestId;
            this.actionType = actionType;
        }

        public CreateSightRequest(VideoCopysModel model, String requestId, String actionType) {
            this.fileId = model.getUid();
            this.name = model.getSongName();
            // The video time is turned to text by string concatenation, so a time of 15 becomes
            // "15"; the cover is taken from getServerCover.
            this.playedTimes = model.getVideoTime() + "";
            this.path = model.getPath();
            this.frontCover = model.getServerCover();
            this.requestId = requestId;
            this.actionType = actionType;
        }
    }


}

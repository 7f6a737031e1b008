/*
 * Requests an upload token for one or more files and wraps the reply's items object in a
 * TokenModel. There are two constructors, one taking a completion listener and one without it. The
 * request carries the device id, the file extensions and the file id, plus a type field.
 */
package com.calsavex.funmily.task.tokenHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetUploadTokenTask extends BaseTask<TokenModel> {
    public GetUploadTokenTask(Context context, BaseRequest request,
                              OnTaskCompleteListener<TokenModel> listener) {
        super(context, request, listener);
    }

    public GetUploadTokenTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected TokenModel praseJson(JSONObject result) throws Throwable {
        // A missing or non-object items value reaches TokenModel as null rather than raising an
        // error here.
        return new TokenModel(result.optJSONObject("items"));
    }

    @Override
    protected String getApiMethodName() {
        return "token/tokenHandler/getUploadToken";
    }

    @Override
    protected void init() {
        // super.init runs first, so needToast ends up true whatever the base class sets.
        super.init();

        needToast = true;
    }

    public final static class GetUploadTokenRequest extends BaseRequest {
        public String deviceId;
        public String fileExts;
        public String fileId;
        /**
         * type always starts as "1", and no constructor parameter changes it; because the field is
         * public, a caller may still reassign it before the task runs.
         */
        public String type = "1";

        public GetUploadTokenRequest(String deviceId, String fileExts, String fileId) {
            this.deviceId = deviceId;
            this.fileExts = fileExts;
            this.fileId = fileId;
        }
    }
}

/*
 * Fetches an upload token for a short video and its cover from getMiniCompositionUploadToken. The
 * request names the file by fileId and the accepted extensions by fileExts. praseJson passes the
 * items.data object of the reply to the TokenModel constructor, which reads the fields itself.
 */
package com.calsavex.funmily.task.sight;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetSightUploadTokenTask extends BaseTask<TokenModel> {

    public GetSightUploadTokenTask(Context context, BaseRequest request,
                                   OnTaskCompleteListener<TokenModel> listener) {
        super(context, request, listener);
    }

    public GetSightUploadTokenTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected TokenModel praseJson(JSONObject jsonObject) throws Throwable {
        return new TokenModel(jsonObject.optJSONObject("items").optJSONObject("data"));
    }

    @Override
    protected String getApiMethodName() {
        return "token/tokenHandler/getMiniCompositionUploadToken";
    }

    public static class GetSightUploadTokenRequest extends BaseRequest {
        public String fileId;
        /**
         * Extensions are joined with "#"; the one-argument constructor keeps this mp4 and jpg
         * default, and the two-argument one replaces it.
         */
        public String fileExts = "mp4#jpg";

        public GetSightUploadTokenRequest(String fileId) {
            this.fileId = fileId;
        }

        public GetSightUploadTokenRequest(String fileId, String fileExts) {
            this.fileId = fileId;
            this.fileExts = fileExts;
        }
    }


}

/*
 * Requests a token for the home album and wraps the reply in a TokenModel. A
 * GetHomeAlbumTokenRequest carries the player id and the file and image extensions,
 * getApiMethodName supplies the endpoint path, and praseJson converts the reply's items object.
 * init also switches on the inherited needToast flag.
 */
package com.calsavex.funmily.task.tokenHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetHomeAlbumTokenTask extends BaseTask<TokenModel> {
    public GetHomeAlbumTokenTask(Context context, BaseRequest request,
                                 OnTaskCompleteListener<TokenModel> listener) {
        super(context, request, listener);
    }

    @Override
    protected TokenModel praseJson(JSONObject result) throws Throwable {
        // optJSONObject yields null when items is absent or not an object, so TokenModel is handed
        // null in that case and this method does not throw.
        return new TokenModel(result.optJSONObject("items"));
    }

    @Override
    protected String getApiMethodName() {
        return "login/tokenHandler/getHomeAlbumToken";
    }

    @Override
    protected void init() {
        // Because super.init runs before the assignment, any value the base class gives needToast
        // is replaced by true.
        super.init();

        needToast = true;
    }

    public final static class GetHomeAlbumTokenRequest extends BaseRequest {
        public String playerId;
        public String fileExt;
        public String imageExts;

        /**
         * The parameters come in a different order from the fields: fileExt first, then playerId,
         * then imageExts.
         */
        public GetHomeAlbumTokenRequest(String fileExt, String playerId, String imageExts) {
            this.fileExt = fileExt;
            this.playerId = playerId;
            this.imageExts = imageExts;
        }
    }
}

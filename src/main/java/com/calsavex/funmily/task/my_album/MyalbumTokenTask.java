/*
 * Fetches an upload token from the album server and wraps the items object of the reply in a
 * TokenModel. The request carries the player and the image extensions as one string. A second
 * constructor leaves out the listener.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class MyalbumTokenTask extends BaseTask<TokenModel> {

    public MyalbumTokenTask(Context context, BaseRequest request, OnTaskCompleteListener<TokenModel> listener) {
        super(context, request, listener);
    }

    public MyalbumTokenTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected TokenModel praseJson(JSONObject json) throws Throwable {
        JSONObject items = json.optJSONObject("items");
        // Only the items object is passed to TokenModel; what that class reads from it, and how it
        // handles a missing object, is decided there.
        return new TokenModel(items);
    }

    @Override
    protected void init() {
        super.init();
        needToast = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.myAlbumServerUrl + "album/myalbumToken";
    }

    public static final class MyalbumTokenRequest extends BaseRequest {
        public int platform = 0;
        public String playerId;
        public String imageExts;

        public MyalbumTokenRequest(String playerId, String imageExts) {
            this.playerId = playerId;
            this.imageExts = imageExts;
        }
    }

}

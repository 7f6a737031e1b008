/*
 * Looks up an account that was already registered through a social login, using an open id, an
 * OAuth access token and an integer type. When found, it builds a User from items.playerInfo and
 * adds message tokens from items.tokenInfo and items.tokenInfo_RONG_NEW. This class does not
 * override init, so the base settings stay as they are.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.User;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class FindRegisteredTask extends BaseTask<User> {
    public FindRegisteredTask(Context context, FindRegisteredRequest request,
                              OnTaskCompleteListener<User> listener) {
        super(context, request, listener);
    }

    @Override
    protected User praseJson(JSONObject result) throws Throwable {
        JSONObject data;
        // The result is null if items or items.playerInfo is absent. Missing token objects only
        // leave the token fields unset.
        if ((data = result.optJSONObject("items")) != null) {
            if ((data = data.optJSONObject("playerInfo")) != null) {
                User user = new User(data);
                // Because data was reused for playerInfo, items is read from result again before
                // each token object is looked up.
                if ((data = result.optJSONObject("items")) != null) {
                    if ((data = data.optJSONObject("tokenInfo")) != null) {
                        user.msgToken = data.optString("msgToken");
                        user.msgUserId = data.optString("msgUserId");
                    }
                    if ((data = result.optJSONObject("items")) != null) {
                        // From this object only msgToken is read, into rongMsgToken; when the
                        // object is absent, this method does not touch that field.
                        if ((data = data.optJSONObject("tokenInfo_RONG_NEW")) != null) {
                            user.rongMsgToken = data.optString("msgToken");
                        }
                    }
                }
                return user;
            }
        }
        return null;
    }

    @Override
    protected String getApiMethodName() {
        return "login/socialHandler/findRegistered";
    }

    public final static class FindRegisteredRequest extends BaseRequest {
        public String openId;
        public String oauthAccessToken;
        /**
         * type is passed through as given; this class neither checks nor maps it.
         */
        public int type;

        public FindRegisteredRequest(String openId, String oauthAccessToken, int type) {
            this.openId = openId;
            this.oauthAccessToken = oauthAccessToken;
            this.type = type;
        }
    }
}

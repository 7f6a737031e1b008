/*
 * Logs in with an account name and password and builds a User from the reply. praseJson takes the
 * profile from items.playerInfo and copies message tokens from items.tokenInfo and
 * items.tokenInfo_RONG_NEW when present. This class keeps the base init unchanged.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.User;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetUserTask extends BaseTask<User> {
    public GetUserTask(Context context, GetUserRequest request,
                       OnTaskCompleteListener<User> listener) {
        super(context, request, listener);
    }

    @Override
    protected User praseJson(JSONObject result) throws Throwable {
        JSONObject data;
        // The result is null when items or items.playerInfo is missing, even though no exception
        // is raised.
        if ((data = result.optJSONObject("items")) != null) {
            if ((data = data.optJSONObject("playerInfo")) != null) {
                User user = new User(data);
                // items is looked up in result again because data now holds playerInfo.
                if ((data = result.optJSONObject("items")) != null) {
                    if ((data = data.optJSONObject("tokenInfo")) != null) {
                        user.msgToken = data.optString("msgToken");
                        // optString returns an empty string for a missing key, so a partial
                        // tokenInfo leaves empty strings rather than nulls.
                        user.msgUserId = data.optString("msgUserId");
                    }
                    if ((data = result.optJSONObject("items")) != null) {
                        if ((data = data.optJSONObject("tokenInfo_RONG_NEW")) != null) {
                            // rongMsgToken comes only from this section's msgToken; if the section
                            // is absent, this method leaves the field alone.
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
        return "login/userHandler/getUser";
    }

    /**
     * The password is stored as given; this class applies no encoding to it.
     */
    public final static class GetUserRequest extends BaseRequest {
        public String accountName;
        public String password;

        public GetUserRequest(String accountName, String password) {
            this.accountName = accountName;
            this.password = password;
        }
    }
}

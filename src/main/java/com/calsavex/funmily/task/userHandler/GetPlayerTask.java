/*
 * Fetches a player's profile with a request of any BaseRequest type. It builds a User from
 * items.playerInfo and fills in message tokens from items.tokenInfo and items.tokenInfo_RONG_NEW
 * when they are present.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.User;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetPlayerTask extends BaseTask<User> {
    public GetPlayerTask(Context context, BaseRequest request,
                         OnTaskCompleteListener<User> listener) {
        super(context, request, listener);
    }

    @Override
    protected User praseJson(JSONObject result) throws Throwable {
        JSONObject data;
        // The result is null unless both items and items.playerInfo are objects; the token
        // sections are optional.
        if ((data = result.optJSONObject("items")) != null) {
            if ((data = data.optJSONObject("playerInfo")) != null) {
                User user = new User(data);
                // data was replaced by playerInfo, so items is taken from result again before the
                // token lookups.
                if ((data = result.optJSONObject("items")) != null) {
                    if ((data = data.optJSONObject("tokenInfo")) != null) {
                        user.msgToken = data.optString("msgToken");
                        user.msgUserId = data.optString("msgUserId");
                    }
                    if ((data = result.optJSONObject("items")) != null) {
                        // Only msgToken is read from this section, and it is stored as
                        // rongMsgToken.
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
        return "login/userHandler/getPlayer";
    }
}

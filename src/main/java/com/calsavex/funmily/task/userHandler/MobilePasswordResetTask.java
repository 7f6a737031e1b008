/*
 * Resets a password with an account name, a new password and a code. It builds a User from
 * items.playerInfo and copies msgToken and msgUserId from items.tokenInfo. Unlike the other user
 * tasks in this package, it does not read tokenInfo_RONG_NEW.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.User;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class MobilePasswordResetTask extends BaseTask<User> {
    public MobilePasswordResetTask(Context context, BaseRequest request,
                                   OnTaskCompleteListener<User> listener) {
        super(context, request, listener);
    }

    @Override
    protected User praseJson(JSONObject result) throws Throwable {
        JSONObject data;
        // The result is null when items or items.playerInfo is absent; a missing tokenInfo only
        // leaves the token fields unset.
        if ((data = result.optJSONObject("items")) != null) {
            if ((data = data.optJSONObject("playerInfo")) != null) {
                User user = new User(data);
                // data holds playerInfo at this point, so items is read from result again before
                // tokenInfo is looked up.
                if ((data = result.optJSONObject("items")) != null) {
                    if ((data = data.optJSONObject("tokenInfo")) != null) {
                        user.msgToken = data.optString("msgToken");
                        user.msgUserId = data.optString("msgUserId");
                    }
                }
                // rongMsgToken is never assigned here, so it keeps whatever the User constructor
                // left.
                return user;
            }
        }
        return null;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/mobilePasswordReset";
    }

    public final static class MobilePasswordResetRequest extends BaseRequest {
        public String accountName;
        public String password;
        public String code;

        public MobilePasswordResetRequest(String accountName, String password, String code) {
            this.accountName = accountName;
            this.password = password;
            this.code = code;
        }
    }
}

/*
 * Registers an account and builds a User from the reply. AddUserRequest sends the account name,
 * the password twice and a code. praseJson builds the User from items.playerInfo, then copies
 * message tokens from items.tokenInfo and items.tokenInfo_RONG_NEW when those objects exist. init
 * switches needToast on after the base setup.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.User;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class AddUserTask extends BaseTask<User> {
    public AddUserTask(Context context, AddUserRequest request,
                       OnTaskCompleteListener<User> listener) {
        super(context, request, listener);
    }

    @Override
    protected User praseJson(JSONObject result) throws Throwable {
        JSONObject data;
        // The result is null when items or items.playerInfo is missing. The token objects are
        // optional and never cause a null result.
        if ((data = result.optJSONObject("items")) != null) {
            if ((data = data.optJSONObject("playerInfo")) != null) {
                User user = new User(data);
                // data now holds playerInfo, so items has to be read again from result before each
                // token lookup; without this the token keys would be searched inside playerInfo.
                if ((data = result.optJSONObject("items")) != null) {
                    if ((data = data.optJSONObject("tokenInfo")) != null) {
                        // optString returns an empty string, not null, for a missing key, so a
                        // tokenInfo without msgToken leaves msgToken empty.
                        user.msgToken = data.optString("msgToken");
                        user.msgUserId = data.optString("msgUserId");
                    }
                    if ((data = result.optJSONObject("items")) != null) {
                        if ((data = data.optJSONObject("tokenInfo_RONG_NEW")) != null) {
                            // Only msgToken is read from this object, and it goes into
                            // rongMsgToken; msgUserId keeps the value taken from tokenInfo.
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
        return "login/userHandler/addUser";
    }

    @Override
    protected void init() {
        super.init();

        needToast = true;
    }

    public final static class AddUserRequest extends BaseRequest {
        public String accountName;
        public String password;
        public String passwordConfirm;
        public String code;

        public AddUserRequest(String accountName, String password, String code) {
            this.accountName = accountName;
            this.password = password;
            // passwordConfirm is always a copy of password, so the confirmation that is sent can
            // never differ from it.
            this.passwordConfirm = password;
            this.code = code;
        }
    }
}

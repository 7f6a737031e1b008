/*
 * Binds a phone number to a player account through bindPhoneNumber. Unlike the sight tasks, the
 * only constructor takes a BindPhoneNumberRequest and a listener, so the task cannot be built
 * without both. praseJson returns true and reads nothing from the reply.
 */
package com.calsavex.funmily.task.socialHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class BindPhoneNumberTask extends BaseTask<Boolean> {

    public BindPhoneNumberTask(Context context, BindPhoneNumberRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/socialHandler/bindPhoneNumber";
    }

    /**
     * Holds player id, account name, password and code; the constructor stores each argument
     * exactly as given.
     */
    public static class BindPhoneNumberRequest extends BaseRequest {
        public String playerId;
        public String accountName;
        public String password;
        public String code;

        public BindPhoneNumberRequest(String playerId, String accountName, String password, String code) {
            this.playerId = playerId;
            this.accountName = accountName;
            this.password = password;
            this.code = code;
        }
    }


}

/*
 * Changes the phone number bound to a player through resetPhoneNumber, using the same four request
 * fields as the bind task. Its single constructor requires a ResetPhoneNumberRequest and a
 * listener, and praseJson returns true without looking at the reply.
 */
package com.calsavex.funmily.task.socialHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class ResetPhoneNumberTask extends BaseTask<Boolean> {


    public ResetPhoneNumberTask(Context context, ResetPhoneNumberRequest request,
                                OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/socialHandler/resetPhoneNumber";
    }


    /**
     * Has the same fields as BindPhoneNumberRequest, but the two are separate types, so neither
     * task's constructor accepts the other's request.
     */
    public static class ResetPhoneNumberRequest extends BaseRequest {

        public String playerId;
        public String accountName;
        public String password;
        public String code;

        public ResetPhoneNumberRequest(String playerId, String accountName, String password, String code) {
            this.playerId = playerId;
            this.accountName = accountName;
            this.password = password;
            this.code = code;
        }
    }


}

/*
 * Asks the server for a registration code for an account name. The reply body is not read, so a
 * parsed response always yields true.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetMobileRegisterCodeTask extends BaseTask<Boolean> {
    public GetMobileRegisterCodeTask(Context context, GetMobileCodeRequest request,
                                     OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        // The value is fixed at true; result is never examined.
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/getMobileRegisterCode";
    }

    public final static class GetMobileCodeRequest extends BaseRequest {
        /**
         * accountName is the only field this request defines.
         */
        public String accountName;

        public GetMobileCodeRequest(String accountName) {
            this.accountName = accountName;
        }
    }
}

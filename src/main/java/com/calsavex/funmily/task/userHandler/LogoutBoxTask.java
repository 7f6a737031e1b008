/*
 * Logs out of a box. The caller supplies any BaseRequest, and a parsed reply always gives true.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class LogoutBoxTask extends BaseTask<Boolean> {
    public LogoutBoxTask(Context context, BaseRequest request,
                         OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        // Returns true without reading the reply.
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/logoutBox";
    }
}

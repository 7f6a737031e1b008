/*
 * Validates the current player with any BaseRequest. There are two constructors, with or without a
 * completion listener. The reply body is not read, so a parsed response gives true.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class ValidationPlayerTask extends BaseTask<Boolean> {
    public ValidationPlayerTask(Context context, BaseRequest request) {
        super(context, request);
    }

    public ValidationPlayerTask(Context context, BaseRequest request,
                                OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        // The result is always true; result is not inspected.
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/validationPlayer";
    }
}

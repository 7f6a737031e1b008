/*
 * Logs the current player out. The caller supplies any BaseRequest, the reply is not read, and the
 * result is always true.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class OutLoginPlayerTask extends BaseTask<Boolean> {
    public OutLoginPlayerTask(Context context, BaseRequest request,
                              OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        // The fixed true means only a call that completes without error reaches this value.
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/outLoginPlayer";
    }
}

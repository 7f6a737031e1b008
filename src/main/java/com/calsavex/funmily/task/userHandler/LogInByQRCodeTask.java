/*
 * Logs in on a box identified by a boxId that a QR code supplies. The reply is not read, so a
 * parsed response always gives true, and init switches needToast on after the base setup.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class LogInByQRCodeTask extends BaseTask<Boolean> {
    public LogInByQRCodeTask(Context context, BaseRequest request,
                             OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        // The result is always true; result is ignored.
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/logInByQRCode";
    }

    @Override
    protected void init() {
        super.init();

        needToast = true;
    }

    /**
     * The class name spells ORCode where the task uses QRCode; constructors must use this name as
     * it stands.
     */
    public static class LogInByORCodeRequest extends BaseRequest {
        public String boxId;

        public LogInByORCodeRequest(String boxId) {
            this.boxId = boxId;
        }
    }
}

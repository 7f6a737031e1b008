/*
 * Fetches the tab bar configuration for an app version and hands back the whole reply as a JSON
 * string, not just its items. init sets needLast after the base setup.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetTableBarTask extends BaseTask<String> {
    public GetTableBarTask(Context context, BaseRequest request,
                           OnTaskCompleteListener<String> listener) {
        super(context, request, listener);
    }

    @Override
    protected String praseJson(JSONObject result) throws Throwable {
        // The reply is serialised unchanged, so callers parse the full JSON themselves, including
        // any keys outside items.
        return result.toString();
    }

    @Override
    protected String getApiMethodName() {
        return "login/commonHandler/getTablebar";
    }

    @Override
    protected void init() {
        super.init();

        needLast = true;
    }

    public static class GetTableBarRequest extends BaseRequest {
        public String version;
        /**
         * appServerType is always "1" unless a caller reassigns the public field.
         */
        public String appServerType = "1";

        public GetTableBarRequest(String version) {
            this.version = version;
        }
    }
}

/*
 * Asks the server to delete one short video record, named by uid, through deleteMiniComposition.
 * praseJson ignores the reply body and returns true, so the Boolean result holds nothing read from
 * the server.
 */
package com.calsavex.funmily.task.sight;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class DeleteSightTask extends BaseTask<Boolean> {

    public DeleteSightTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    public DeleteSightTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "miniComposition/miniCompositionHandler/deleteMiniComposition";
    }

    /**
     * Its single uid field names the record to delete.
     */
    public static class DeleteSightRequest extends BaseRequest {
        public String uid;

        public DeleteSightRequest(String uid) {
            this.uid = uid;
        }
    }


}

/*
 * Changes the name and front cover of an existing short video record, found by uid, through
 * updateMiniCompositionAttrs. Like the delete task, its praseJson returns true without reading the
 * reply.
 */
package com.calsavex.funmily.task.sight;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class UpdateSightAttrsTask extends BaseTask<Boolean> {

    public UpdateSightAttrsTask(Context context, BaseRequest request,
                                OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    public UpdateSightAttrsTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "miniComposition/miniCompositionHandler/updateMiniCompositionAttrs";
    }

    /**
     * Carries the uid of the record plus the new name and cover path; nothing here checks that any
     * of them is non-empty.
     */
    public static class UpdateSightAttrsRequest extends BaseRequest {
        public String uid;
        public String name;
        public String frontCover;

        public UpdateSightAttrsRequest(String uid, String name, String frontCover) {
            this.uid = uid;
            this.name = name;
            this.frontCover = frontCover;
        }
    }


}

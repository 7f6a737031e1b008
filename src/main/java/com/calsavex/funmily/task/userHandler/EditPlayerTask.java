/*
 * Sends an edited profile: avatar path, nickname and gender. The reply body is never read, so
 * every response that reaches praseJson gives true. init switches on needToast after the base
 * setup.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class EditPlayerTask extends BaseTask<Boolean> {
    public EditPlayerTask(Context context, EditPlayerRequest request,
                          OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        // The result is true without looking at result.
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/editPlayer";
    }

    @Override
    protected void init() {
        super.init();

        needToast = true;
    }

    public static class EditPlayerRequest extends BaseRequest {
        public String headImgPath;  // 头像
        public String nickName;  // 呢称
        public int gender;  // 性别(1:男 2:女)

        public EditPlayerRequest(String path, String name, String gender) {
            this.headImgPath = path;
            this.nickName = name;
            // Only the exact string "男" maps to 1. "女" and any other text, including an empty
            // string, map to 2, and a null gender throws NullPointerException.
            this.gender = gender.equals("男") ? 1 : 2;
        }
    }
}

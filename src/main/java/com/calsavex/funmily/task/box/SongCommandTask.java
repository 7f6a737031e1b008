/*
 * Sends a song command to the box, by default at "family/command/songCommand", and reports true
 * once a response is parsed. changeOperateCmd is the one-call entry: it builds the task, swaps in
 * another path when one is given, and starts it.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class SongCommandTask extends BaseTask<Boolean> {

    public String url = "family/command/songCommand";

    public SongCommandTask(Context ctx, BaseRequest params, OnTaskCompleteListener<Boolean> listener) {
        super(ctx, params, listener);
    }

    @Override
    protected String getApiMethodName() {
        return url;
    }

    @Override
    protected Boolean praseJson(JSONObject paramJSONObject) throws Throwable {
        return true;
    }

    public static final class SongCommandRequest extends BaseRequest {
        public String playerId;
        public String deviceId;
        public String nickName;
        public String headPath;
        public String body;
    }

    public static void changeOperateCmd(Context context, SongCommandRequest request, String url,
                                        OnTaskCompleteListener<Boolean> listener) {

        SongCommandTask songCommandTask = new SongCommandTask(context, request, listener);
        // A null or empty url keeps the default path.
        if (!TextUtils.isEmpty(url)) {
            songCommandTask.url = url;
        }
        songCommandTask.start();
    }

    @Override
    protected void init() {
        // The flags are set after super.init() so they replace whatever defaults the base assigns:
        // a toast is wanted, but not one on failure.
        super.init();
        needToast = true;
        needFailedToast = false;
    }
}

/*
 * Pushes a gift notice to the box found in the current device info, reporting true once a response
 * is parsed.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 礼物消息的推送提示
 */
public class SendGiftTask extends BaseTask<Boolean> {

    public SendGiftTask(Context ctx, BaseRequest params, OnTaskCompleteListener<Boolean> listener) {
        super(ctx, params, listener);
    }

    @Override
    protected String getApiMethodName() {
        // The address is read on each call and joined to the path without a separator, so it must
        // end with whatever slash the path needs.
        String boxAddr = Constants.getDeviceInfo().getAddress();
        return boxAddr + "family/command/sendGift";
    }

    @Override
    protected Boolean praseJson(JSONObject paramJSONObject) throws Throwable {
        return true;
    }
}

/*
 * Fetches the slide-show configuration and returns it as a list of LivingRoomBanner, one for each
 * element of the items array and in the same order. No request object is used: both constructors
 * pass null. init sets needLast.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.LivingRoomBanner;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBannersConfTask extends BaseTask<ArrayList<LivingRoomBanner>> {
    public GetBannersConfTask(Context context,
                              OnTaskCompleteListener<ArrayList<LivingRoomBanner>> listener) {
        super(context, null, listener);
    }

    public GetBannersConfTask(Context context) {
        super(context, null);
    }

    @Override
    protected void init() {
        // Only needLast is assigned here.
        needLast = true;
    }

    @Override
    protected ArrayList<LivingRoomBanner> praseJson(JSONObject result) throws Throwable {
        JSONArray data;
        JSONObject item;
        ArrayList<LivingRoomBanner> list = new ArrayList<LivingRoomBanner>();
        // A missing or non-array items gives an empty list, never null, so callers can iterate the
        // result directly.
        if ((data = result.optJSONArray("items")) != null) {
            if (data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    // getJSONObject throws if an element is not an object, and that exception
                    // stops the whole parse instead of skipping one banner.
                    item = data.getJSONObject(i);
                    list.add(new LivingRoomBanner(item));
                }
            }
        }
        return list;
    }

    @Override
    protected String getApiMethodName() {
        return "login/commonHandler/getSlideShow";
    }
}

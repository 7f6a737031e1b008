/*
 * Loads video on-demand entries from "vod/getVideoList" page by page. Unlike the sibling tasks, it
 * overrides getJsonArray rather than praseJson and hands the base class the array found at
 * items.list. The request carries box and player ids but has no constructor, so callers set those
 * fields directly.
 */
package com.calsavex.funmily.task.box;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.box.VodList;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能描述 视频列表
 */
public final class GetVideoListTask extends LoadMoreRefreshTask<VodList> {

    public String url = "vod/getVideoList";

    public static class GetVideoListRequest extends LoadMoreRequest {
        public String boxId;
        public String playerId;
    }

    public GetVideoListTask(LoadMoreRefreshable refreshable, LoadMoreRequest request) {
        super(refreshable, request);
    }

    @Override
    protected String getApiMethodName() {
        return url;
    }

    @Override
    protected JSONArray getJsonArray(JSONObject json) {
        // The array is taken from items.list, the same list position the other box list endpoints
        // use.
        JSONObject item = json.optJSONObject("items");
        JSONArray array = item.optJSONArray("list");
        return array;
    }

    public GetVideoListTask(LoadMoreRefreshable refreshable, LoadMoreRequest request,
                            OnTaskCompleteListener<ArrayList<VodList>> onTaskCompleteListener) {
        super(refreshable, request, onTaskCompleteListener);
    }

}

/*
 * Loads the sung-songs list page by page through LoadMoreRefreshTask, keeping each entry's nested
 * "songVO" object as a SongsEntity. The endpoint is resolved at call time: the current device
 * comes from Constants.getDeviceInfo() and its id is written into the shared static
 * BoxStatusUtils.deviceId. If BoxIpController yields a box address for that id, the address is
 * prefixed to the path; otherwise the bare relative path is used. Four constructors cover
 * context-driven or refreshable-driven use, each with or without a listener.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.song.SongsEntity;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能描述 已唱列表
 */
public final class GetSingingListTask extends LoadMoreRefreshTask<SongsEntity> {

    public GetSingingListTask(Context context, GetSingingListRequest request) {
        super(context, request);
    }

    public static class GetSingingListRequest extends LoadMoreRequest {

        public String deviceId;

        public GetSingingListRequest(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    public GetSingingListTask(Context context, GetSingingListRequest request,
                              OnTaskCompleteListener<ArrayList<SongsEntity>> onTaskCompleteListener) {
        super(context, request, onTaskCompleteListener);
    }

    public GetSingingListTask(LoadMoreRefreshable refreshable,
                              GetSingingListRequest request,
                              OnTaskCompleteListener<ArrayList<SongsEntity>> onTaskCompleteListener) {
        super(refreshable, request, onTaskCompleteListener);
    }

    public GetSingingListTask(LoadMoreRefreshable refreshable, GetSingingListRequest request) {
        super(refreshable, request);
    }

    @Override
    protected ArrayList<SongsEntity> praseJson(JSONObject json) throws Throwable {

        ArrayList<SongsEntity> swipeList = new ArrayList<SongsEntity>();
        // The expected response shape is items.list[i].songVO; a missing "items" object returns an
        // empty list.
        JSONObject item = json.optJSONObject("items");
        if (item == null) {
            return swipeList;
        }
        JSONArray array = item.optJSONArray("list");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                // Only the songVO sub-object of each entry is kept; other fields on the entry are
                // dropped.
                SongsEntity se = new SongsEntity(array.optJSONObject(i).optJSONObject("songVO"));
                swipeList.add(se);
            }
        }
        return swipeList;
    }

    @Override
    protected String getApiMethodName() {
        UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
        // Side effect: every call overwrites the shared static BoxStatusUtils.deviceId, setting it
        // to null when no device info is stored, so other readers of that field see the device
        // from the latest request.
        BoxStatusUtils.deviceId = deviceInfo == null ? null : deviceInfo.deviceId;

        if (!TextUtils.isEmpty(BoxStatusUtils.deviceId)) {
            // The address and the path are joined with no separator added. For a box address
            // ending in a slash, the result is that address followed directly by
            // family/command/getSingingList. An empty address falls through to the relative path.
            String boxRequestUrl = BoxIpController.getBoxRequestUrl(BoxStatusUtils.deviceId);
            Log.i("nero","getApiMethodName:1");
            if (!TextUtils.isEmpty(boxRequestUrl)){
                return boxRequestUrl + "family/command/getSingingList";
            }
        }
        Log.i("nero","getApiMethodName:2");
        return "family/command/getSingingList";

    }
}

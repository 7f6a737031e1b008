/*
 * Loads a paged list of songs cached on the box. The request goes either to the box URL that
 * BoxIpController gives for the current device id or to the bare command path. praseJson puts a
 * fixed a-cappella entry first when the request's start offset is 0, then adds one SongsEntity for
 * each list element that has a uid. All four constructors require a GetCachedVodListRequest, so
 * the cast to LoadMoreRequest in praseJson holds for the request passed in.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.song.SongsEntity;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCachedVodListTask extends LoadMoreRefreshTask<SongsEntity> {
    public static final String TAG = "GetCachedVodListTask";

    public GetCachedVodListTask(Context context, GetCachedVodListRequest request) {
        super(context, request);
    }

    public GetCachedVodListTask(Context context, GetCachedVodListRequest request, OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
        super(context, request, listener);
    }

    public GetCachedVodListTask(LoadMoreRefreshable context, GetCachedVodListRequest request, OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
        super(context, request, listener);
    }

    public GetCachedVodListTask(LoadMoreRefreshable context, GetCachedVodListRequest request) {
        super(context, request);
    }

    @Override
    protected ArrayList<SongsEntity> praseJson(JSONObject jsonObject) throws Throwable {
        // Logs the whole reply at error level on every parse.
        Log.e(TAG, "praseJson: " + jsonObject.toString());
        ArrayList<SongsEntity> result = new ArrayList<>();
        // the first page starts with a fixed a-cappella entry
        if (((LoadMoreRequest) request).start == 0) {
            SongsEntity songsEntity = new SongsEntity();
            // The entry is built here with a fixed uid and an empty singer name and needs no
            // server data.
            songsEntity.uid = "ffffffffffffffffffffff0";
            songsEntity.songName = "清唱";
            songsEntity.singerName = "";
            result.add(songsEntity);
        }

        JSONObject items = jsonObject.optJSONObject("items");
        // With no items object, the result holds only the fixed entry on the first page, or is
        // empty on later pages.
        if (items == null) {
            return result;
        }
        JSONArray list = items.optJSONArray("list");
        if (list != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject jb = list.getJSONObject(i);
                // Elements without a uid key are skipped, so a page of 10 elements with 2 lacking
                // uid adds 8 entries.
                if (jb != null && jb.has("uid")) {
                    result.add(new SongsEntity(jb));
                }
            }

        }
        return result;
    }

    @Override
    protected String getApiMethodName() {

        String currentBoxId = "";
        // Null device info leaves currentBoxId empty, which skips the box URL lookup.
        if(Constants.getDeviceInfo() != null) {
            currentBoxId = Constants.getDeviceInfo().deviceId;
        }

        String requestUrl = null;
        if (!TextUtils.isEmpty(currentBoxId)) {
            requestUrl = BoxIpController.getBoxRequestUrl(currentBoxId);
        }

        String boxCacheVodFormat = "family/command/getCachedVodList";

        // A looked-up URL is put directly before the path with no separator added; an empty or
        // null lookup leaves the bare path.
        if (!TextUtils.isEmpty(requestUrl)) {
            boxCacheVodFormat = requestUrl + boxCacheVodFormat;
        }

        return boxCacheVodFormat;
    }

    /**
     * Adds only deviceId to the paging fields inherited from LoadMoreRequest.
     */
    public static class GetCachedVodListRequest extends LoadMoreRequest {
        public String deviceId;

        public GetCachedVodListRequest(String deviceId) {
            this.deviceId = deviceId;
        }
    }


}

/*
 * Fetches the compositions made on a box device and, instead of returning them, writes one
 * SongImgCacheEntity per item into the local song cache database through SongsCacheDbHelper. The
 * Boolean result tells whether anything was written: false for an empty list and true after the
 * save. Parsing the reply and writing to the database both happen inside praseJson.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.activity.dbhelper.SongsCacheDbHelper;
import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCompositionListByPlayerTask extends BaseTask<Boolean> {
    public static final String TAG = "GetCompositionListByPlayerTask";

    public GetCompositionListByPlayerTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    public GetCompositionListByPlayerTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        // Expects the entries under items.list in the reply.
        JSONObject json = jsonObject.optJSONObject("items");
        JSONArray array = json.optJSONArray("list");
        // An empty list returns before the helper is created, so no database helper is opened in
        // that case.
        if (array.length() == 0) {
            return false;
        } else {
            SongsCacheDbHelper songsCacheDbHelper = new SongsCacheDbHelper();
            ArrayList<SongImgCacheEntity> songImgCacheEntities = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObjectData = array.getJSONObject(i);

                int playCategory = jsonObjectData.optInt("playCategory");
                String frontCover = jsonObjectData.optString("frontCover");
                String path = jsonObjectData.optString("path");
                String playerId = jsonObjectData.optString("playerId");

                String songTitle = jsonObjectData.optString("songTitle");
                // The server's fileId becomes the cache uid.
                String uid = jsonObjectData.optString("fileId");

                Log.e(TAG, "praseJson: uid-->" + uid + "   songTitle-->" + songTitle);

                SongImgCacheEntity songImgCacheEntity = new SongImgCacheEntity();
                songImgCacheEntity.uid = uid;
                // An empty title leaves revised_name unset on the entity.
                if (!TextUtils.isEmpty(songTitle)) {
                    songImgCacheEntity.revised_name = songTitle;
                }
                songImgCacheEntity.server_cover_path = frontCover;
                songImgCacheEntity.sourceType = playCategory;
                songImgCacheEntity.playerId = playerId;
                songImgCacheEntities.add(songImgCacheEntity);
            }
            // All entities go to the database in one batch call after the loop, and the helper is
            // closed right after it.
            songsCacheDbHelper.saveOrUpdate(songImgCacheEntities, false);
            songsCacheDbHelper.close();

            return true;
        }

    }

    @Override
    protected String getApiMethodName() {
        return "composition/compositionHandler/getCompositionListByPlayer";
    }

    /**
     * Carries only the box device id.
     */
    public static class GetCompositionByPlayerRequest extends BaseRequest {

        public String boxDeviceId;

        public GetCompositionByPlayerRequest(String boxDeviceId) {
            this.boxDeviceId = boxDeviceId;
        }
    }
}

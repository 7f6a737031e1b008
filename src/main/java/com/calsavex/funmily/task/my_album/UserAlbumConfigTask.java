/*
 * Loads album limits from the album server and stores them in the static fields
 * AlbumListActivity.albumPhotoCountLimit and AlbumListActivity.uploadPhotoCountLimit, so every
 * reader of those fields sees the last parsed result. Missing or non-positive values fall back to
 * 100 for the album limit and 25 for the upload limit.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.activity.album.AlbumListActivity;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class UserAlbumConfigTask extends BaseTask<Boolean> {

    public UserAlbumConfigTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject json) throws Throwable {
        JSONObject items = json.optJSONObject("items");
        JSONObject item = items.optJSONObject("item");
        int albumLimit = (item == null) ? 100 : item.optInt("albumPhotoCountLimit");
        // optInt returns 0 for a missing key, so a zero or negative value becomes the default: -5
        // or 0 gives 100, while 200 stays 200.
        albumLimit = albumLimit > 0 ? albumLimit : 100;
        AlbumListActivity.albumPhotoCountLimit = albumLimit;
        int uploadLimit = (item == null) ? 25 : item.optInt("uploadPhotoCountLimit");
        // The upload limit follows the same rule with a default of 25: 0 gives 25, and 40 stays
        // 40.
        uploadLimit = uploadLimit > 0 ? uploadLimit : 25;
        AlbumListActivity.uploadPhotoCountLimit = uploadLimit;
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // Only needRestart is set here; needToast is not enabled for this task.
        needRestart = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.myAlbumServerUrl + "album/userAlbumConfig";
    }

    public static final class UserAlbumConfigRequest extends BaseRequest {
        public int platform = 0;
        public String playerId;

        public UserAlbumConfigRequest(String playerId) {
            this.playerId = playerId;
        }
    }

}

/*
 * Creates an album on the album server, with Constants.myAlbumServerUrl prefixed to the path, and
 * yields the new album's id as a String. The request carries the name, the player and the cover;
 * platform starts at 0 unless a caller changes it.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class CreateUserAlbumTask extends BaseTask<String> {

    public CreateUserAlbumTask(Context context, BaseRequest request, OnTaskCompleteListener<String> listener) {
        super(context, request, listener);
    }

    @Override
    protected String praseJson(JSONObject json) throws Throwable {
        // The id is read from items.item.myalbumId, so the response is expected to contain both
        // nested objects.
        JSONObject items = json.optJSONObject("items");
        JSONObject item = items.optJSONObject("item");
        return item.optString("myalbumId");
    }

    @Override
    protected void init() {
        super.init();
        // The base setup runs first, and needToast is enabled afterwards for this call.
        needToast = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.myAlbumServerUrl + "album/createUserAlbum";
    }

    public static final class CreateUserAlbumRequest extends BaseRequest {
        public int platform = 0;
        public String name;
        public String playerId;
        public String photoCover;

        public CreateUserAlbumRequest(String name, String playerId, String photoCover) {
            this.name = name;
            this.playerId = playerId;
            this.photoCover = photoCover;
        }
    }

}

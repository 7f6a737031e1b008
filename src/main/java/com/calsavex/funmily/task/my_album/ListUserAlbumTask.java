/*
 * Lists a player's albums from the album server as AlbumModel objects. The task runs on
 * LoadMoreRefreshTask, which takes either a LoadMoreRefreshable or a Context, and unlike the photo
 * task its constructors require a LoadMoreRequest. Parsing works as in GetUserAlbumTask:
 * items.list is read, and a missing or empty part yields an empty list.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListUserAlbumTask extends LoadMoreRefreshTask<AlbumModel> {

    public ListUserAlbumTask(LoadMoreRefreshable refreshable, LoadMoreRequest request, OnTaskCompleteListener<ArrayList<AlbumModel>> listener) {
        super(refreshable, request, listener);
    }

    public ListUserAlbumTask(Context context, LoadMoreRequest request, OnTaskCompleteListener<ArrayList<AlbumModel>> listener) {
        super(context, request, listener);
    }

    @Override
    protected ArrayList<AlbumModel> praseJson(JSONObject json) throws Throwable {
        JSONObject items = json.optJSONObject("items");
        ArrayList<AlbumModel> ret = new ArrayList<AlbumModel>();
        // Returning the new list rather than null lets the caller treat "no albums" and "no items
        // object" the same way.
        if (items == null) {
            return ret;
        }
        JSONArray array = items.optJSONArray("list");
        if (array == null || array.length() <= 0) {
            return ret;
        }
        for (int i = 0; i < array.length(); i++) {
            ret.add(new AlbumModel(array.optJSONObject(i)));
        }
        return ret;
    }

    @Override
    protected void init() {
        super.init();
        needToast = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.myAlbumServerUrl + "album/listUserAlbum";
    }

    public static final class ListUserAlbumRequest extends LoadMoreRequest {
        public int platform = 0;
        public String playerId;

        /**
         * Only playerId is set; count and the other paging values come from LoadMoreRequest as
         * that class defines them.
         */
        public ListUserAlbumRequest(String playerId) {
            this.playerId = playerId;
        }
    }

}

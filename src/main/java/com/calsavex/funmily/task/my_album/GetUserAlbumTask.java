/*
 * Loads the photos of one album as a list of PhotoModel. The task runs on ReFreshListTask and can
 * be built either from a Refreshable or from a Context. Its request is a LoadMoreRequest whose
 * inherited count is set to 500. Parsing reads items.list and returns an empty list when either
 * level is missing or the list is empty.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.abs.ReFreshListTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.PhotoModel;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserAlbumTask extends ReFreshListTask<PhotoModel> {

    public GetUserAlbumTask(Refreshable refreshable, BaseRequest request, OnTaskCompleteListener<ArrayList<PhotoModel>> listener) {
        super(refreshable, request, listener);
    }

    public GetUserAlbumTask(Context context, BaseRequest request, OnTaskCompleteListener<ArrayList<PhotoModel>> listener) {
        super(context, request, listener);
    }

    @Override
    protected ArrayList<PhotoModel> praseJson(JSONObject json) throws Throwable {
        JSONObject items = json.optJSONObject("items");
        ArrayList<PhotoModel> ret = new ArrayList<PhotoModel>();
        if (items == null) {
            return ret;
        }
        JSONArray array = items.optJSONArray("list");
        // The length check is only an early exit; the loop below would also produce an empty list
        // for a zero-length array.
        if (array == null || array.length() <= 0) {
            return ret;
        }
        for (int i = 0; i < array.length(); i++) {
            ret.add(new PhotoModel(array.optJSONObject(i)));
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
        return Constants.myAlbumServerUrl + "album/getUserAlbum";
    }

    public static final class GetUserAlbumRequest extends LoadMoreRequest {
        public int platform = 0;
        public String playerId;
        public String myalbumId;


        public GetUserAlbumRequest(String myalbumId, String playerId) {
            this.playerId = playerId;
            this.myalbumId = myalbumId;
            // count is inherited from LoadMoreRequest. This request sets it to 500 after the
            // fields are assigned, while ListUserAlbumRequest leaves it unchanged.
            count = 500;
        }
    }

}

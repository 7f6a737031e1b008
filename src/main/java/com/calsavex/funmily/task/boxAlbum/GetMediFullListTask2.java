/*
 * Pins the generic media-list task to BoxAlbumPhotoModel, reusing its endpoint, paging and refresh
 * handling while supplying its own parsing. The four constructors mirror the parent's, for use
 * with a plain context or a LoadMoreRefreshable, each with or without a listener.
 */
package com.calsavex.funmily.task.boxAlbum;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetMediFullListTask2 extends GetMediaFilListTask<BoxAlbumPhotoModel> {

    public GetMediFullListTask2(Context ctx, final LoadMoreRequest params) {
        super(ctx, params);
    }

    public GetMediFullListTask2(Context ctx, LoadMoreRequest params,
                                OnTaskCompleteListener<ArrayList<BoxAlbumPhotoModel>> listener) {
        super(ctx, params, listener);
    }

    public GetMediFullListTask2(LoadMoreRefreshable object,
                                LoadMoreRequest params,
                                OnTaskCompleteListener<ArrayList<BoxAlbumPhotoModel>> listener) {
        super(object, params, listener);
    }

    public GetMediFullListTask2(LoadMoreRefreshable object,
                                LoadMoreRequest params) {
        super(object, params);
    }

    @Override
    protected ArrayList<BoxAlbumPhotoModel> praseJson(JSONObject jsonObject)
            throws Throwable {
        // An "items" object is expected. Its "list" value is read as text, so a JSON array there
        // arrives in serialized form for Gson to parse.
        JSONObject itermObj = jsonObject.optJSONObject("items");
        String json = itermObj.optString("list");
        Gson gson = new Gson();
        // The anonymous subclass captures List<BoxAlbumPhotoModel>, so Gson builds
        // BoxAlbumPhotoModel instances. Gson returns an ArrayList for a List type, which the cast
        // below relies on.
        Type tt = new TypeToken<List<BoxAlbumPhotoModel>>() {
        }.getType();

        ArrayList<BoxAlbumPhotoModel> ff = (ArrayList<BoxAlbumPhotoModel>) gson.fromJson(json,tt);
        return ff;
    }
}

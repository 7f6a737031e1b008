/*
 * Pages through the media files on the box named in the device info, using the request's
 * lastModified as the paging cursor. A header refresh resets the cursor to 0 and restarts. A
 * load-more takes the cursor from a BoxAlbumPhotosFragAdapter if the view has one, then calls
 * start with or without true depending on whether that cursor is 0. praseJson turns items.list
 * into the element list.
 */
package com.calsavex.funmily.task.boxAlbum;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.adapter.BoxAlbumPhotosFragAdapter;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.abs.AbsModel;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetMediaFilListTask<T extends AbsModel> extends LoadMoreRefreshTask<T> {

    public GetMediaFilListTask(Context ctx, final LoadMoreRequest params) {
        super(ctx, params);
    }

    public GetMediaFilListTask(Context ctx, LoadMoreRequest params,
                               OnTaskCompleteListener<ArrayList<T>> listener) {
        super(ctx, params, listener);
    }

    public GetMediaFilListTask(LoadMoreRefreshable object,
                               LoadMoreRequest params,
                               OnTaskCompleteListener<ArrayList<T>> listener) {
        super(object, params, listener);
    }

    public GetMediaFilListTask(LoadMoreRefreshable object,
                               LoadMoreRequest params) {
        super(object, params);
    }

    @Override
    public void onHeaderRefresh(Refreshable refreshable) {
        ((GetMediaFileListRequest) request).lastModified = 0;
        start();
    }

    @Override
    protected String getApiMethodName() {
        String boxAddr = Constants.getDeviceInfo()
                .getAddress();
        return boxAddr + "boxcenter/getMediaFileList";
    }

    @Override
    protected ArrayList<T> praseJson(JSONObject jsonObject)
            throws Throwable {
        // An "items" object is required; its "list" value is read as text and then parsed by Gson.
        JSONObject itermObj = jsonObject.optJSONObject("items");
        String json = itermObj.optString("list");
        Gson gson = new Gson();
        Type tt = new TypeToken<List<T>>() {
        }.getType();

        ArrayList<T> ff = (ArrayList<T>) gson.fromJson(json,tt);
        return ff;
    }


    @Override
    public void onLoadMore(LoadMoreable moreable) {
        long lastModify = 0;
        // A null moreable, or any other adapter type, leaves the cursor at 0, so the call behaves
        // as a fresh first load.
        if (moreable != null) {
            AdapterInterface absAdapter = moreable.getAbsAdapter();
            if (absAdapter instanceof BoxAlbumPhotosFragAdapter) {
                lastModify = ((BoxAlbumPhotosFragAdapter) absAdapter).getLastModify();
            }
        }
        ((GetMediaFileListRequest) request).lastModified = lastModify;
        //第一次
        if (lastModify == 0){
            start();
        }else {
            start(true);
        }
    }
}

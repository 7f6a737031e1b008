/*
 * Fetches song categories of one type and maps each element of the response's "items" array to a
 * SongCategoryEntity. The type given to GetSongCategoriesRequest is also what getLastTag returns
 * as the tag string the base class asks for. Three constructors forward a Refreshable, a Context
 * or a ReFreshListView together with the request and listener.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.abs.ReFreshListTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.song.SongCategoryEntity;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取推荐的歌曲分类
 */
public final class GetSongCategoriesTask extends ReFreshListTask<SongCategoryEntity> {

	public GetSongCategoriesTask(Refreshable parent, BaseRequest params,
			OnTaskCompleteListener<ArrayList<SongCategoryEntity>> listener) {
		super(parent, params, listener);
	}
	
	public GetSongCategoriesTask(Context context,
			OnTaskCompleteListener<ArrayList<SongCategoryEntity>> listener) {
		super(context, null, listener);
	}
	
	public GetSongCategoriesTask(ReFreshListView parent, LoadMoreRequest params) {
		super(parent, params);
	}

	@Override
	protected ArrayList<SongCategoryEntity> praseJson(JSONObject jsonObject)
			throws Throwable {
		ArrayList<SongCategoryEntity> lists = new ArrayList<SongCategoryEntity>();
		JSONArray items = jsonObject.optJSONArray("items");
		// The null check sits in the loop condition, so a missing "items" key ends the loop at
		// once and returns an empty list.
		for(int i = 0; items != null && i < items.length(); i++){
			lists.add(new SongCategoryEntity(items.optJSONObject(i)));
		}
		return lists;
	}

	@Override
	protected void init() {
		// Unlike GetSingerCategoriesTask, this init does not call super.init(); it sets only these
		// two flags.
		needToast = false;
		needLast = true;
	}
	
	@Override
	protected String getLastTag() {
		// request must be a GetSongCategoriesRequest here. The int type becomes its decimal
		// string, so type 3 gives "3".
		return ((GetSongCategoriesRequest)request).type + "";
	}
	
	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl + "songs/getSongCategories";
	}
	
	public static class GetSongCategoriesRequest extends LoadMoreRequest{
		public String platFormCode = "P_FAMILY";
		
		public int type;
		
		public GetSongCategoriesRequest(int type){
			this.type = type;
		}
	}
}

/*
 * Loads one page of songs from a single category for a LoadMoreRefreshTask. It keeps only "items"
 * elements that are JSON objects with a "uid" key. GetSongsByCategoryRequest carries the category
 * id together with the start and count paging values, all set in one constructor call. The parent
 * may be a LoadMoreRefreshable, a Context or a ReFreshListView; only the first two forms take a
 * listener.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.song.SongsEntity;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取一个分类的歌曲
 */
public final class GetSongsByCategoryTask extends LoadMoreRefreshTask<SongsEntity>{


	public GetSongsByCategoryTask(LoadMoreRefreshable parent, LoadMoreRequest params,
			OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(parent, params, listener);
	}

	public GetSongsByCategoryTask(Context context, GetSongsByCategoryRequest params,
			OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(context, params, listener);
	}

	public GetSongsByCategoryTask(ReFreshListView parent, GetSongsByCategoryRequest params) {
		super(parent, params);
	}

	@Override
	protected ArrayList<SongsEntity> praseJson(JSONObject jsonObject)
			throws Throwable {
		ArrayList<SongsEntity> lists = new ArrayList<SongsEntity>();
		JSONArray items = jsonObject.optJSONArray("items");
		// An absent or empty "items" array returns an empty list rather than failing.
		if(items != null && items.length() > 0){
			for(int i = 0; i < items.length(); i++){
				JSONObject songs = items.optJSONObject(i);
				if(songs != null && songs.has("uid")){
					// This reads the element again by index; it is the same songs object already
					// checked above.
					lists.add(new SongsEntity(items.optJSONObject(i)));
				}
			}
		}
		return lists;
	}

	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl + "songs/getSongsByCategory";
	}

	public static final class GetSongsByCategoryRequest extends LoadMoreRequest{
		public String categoryId;
		
		/**
		 * The constructor fills the inherited start and count fields too, so the caller picks the
		 * page in one step.
		 */
		public GetSongsByCategoryRequest(String categoryId, int start, int count){
			this.categoryId = categoryId;
			this.start = start;
			this.count = count;
		}
	}
}

/*
 * Loads one page of a singer's songs by singer id for a LoadMoreRefreshTask, mapping each valid
 * "items" element to a SongsEntity. An element is valid if it is a JSON object carrying a "uid"
 * key; anything else in the array is skipped. GetSongsBySingerRequest sets the singer id and the
 * inherited start and count in its constructor. The task can be tied to a LoadMoreRefreshable, a
 * Context or a ReFreshListView.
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
 * 获取一个歌手的所有歌曲
 */
public final class GetSongsBySingerTask extends LoadMoreRefreshTask<SongsEntity>{

	/**
	 * Unlike the other two constructors, which require a GetSongsBySingerRequest, this one takes
	 * any LoadMoreRequest.
	 */
	public GetSongsBySingerTask(LoadMoreRefreshable parent, LoadMoreRequest params,
		OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(parent, params, listener);
	}

	public GetSongsBySingerTask(Context context, GetSongsBySingerRequest params,
			OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(context, params, listener);
	}

	public GetSongsBySingerTask(ReFreshListView parent, GetSongsBySingerRequest params) {
		super(parent, params);
	}

	@Override
	protected ArrayList<SongsEntity> praseJson(JSONObject jsonObject)
			throws Throwable {
		ArrayList<SongsEntity> lists = new ArrayList<SongsEntity>();
		JSONArray items = jsonObject.optJSONArray("items");
		// With no "items" key or an empty array, the result is an empty list, not null.
		if(items != null && items.length() > 0){
			for(int i = 0, l = items.length(); i < l; i++){
				JSONObject object = items.optJSONObject(i);
				if(object != null && object.has("uid")){
					lists.add(new SongsEntity(object));
				}
			}
		}
		return lists;
	}

	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl+"songs/getSongsBySinger";
	}

	public static final class GetSongsBySingerRequest extends LoadMoreRequest{
		public String singerId;
		
		/**
		 * start and count go into the inherited paging fields, so each page needs only one
		 * constructor call.
		 */
		public GetSongsBySingerRequest(String singerId, int start, int count){
			this.singerId = singerId;
			this.start = start;
			this.count = count;
		}
	}
}

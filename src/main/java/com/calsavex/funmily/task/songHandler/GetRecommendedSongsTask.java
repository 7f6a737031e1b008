/*
 * Loads a page of recommended songs for a LoadMoreRefreshTask. On the first page (start of 0) it
 * first adds a locally built entry with a fixed uid and the song name 清唱. It then appends every
 * "items" element that is a JSON object with a "uid" key. The four constructors just forward a UI
 * parent or a Context, the paging request and an optional listener to the base class.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.song.SongsEntity;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取推荐的歌曲
 */
public final class GetRecommendedSongsTask extends LoadMoreRefreshTask<SongsEntity>{
	
	public GetRecommendedSongsTask(LoadMoreRefreshable parent, LoadMoreRequest params,
			OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(parent, params, listener);
	}
	
	public GetRecommendedSongsTask(LoadMoreRefreshable parent, LoadMoreRequest params) {
		super(parent, params);
	}

	public GetRecommendedSongsTask(Context parent,LoadMoreRequest params) {
		super(parent, params);
	}

	public GetRecommendedSongsTask(Context parent,LoadMoreRequest params,
			OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(parent, params, listener);
	}

	@Override
	protected ArrayList<SongsEntity> praseJson(JSONObject jsonObject)
			throws Throwable {
		ArrayList<SongsEntity> lists = new ArrayList<SongsEntity>();
		// This line requires request to be a LoadMoreRequest. Only the first page gets the extra
		// entry, so later pages don't repeat it. For example, start 0 with three valid items
		// yields four entries, and start 20 with three yields three.
		if(((LoadMoreRequest)request).start == 0){
			SongsEntity singleTag = new SongsEntity();
			singleTag.uid = "ffffffffffffffffffffff0";
			singleTag.songName = "清唱";
			singleTag.singerName = "";
			lists.add(singleTag);
		}
		
		JSONArray items = jsonObject.optJSONArray("items");
		if(items != null && items.length() > 0){
			for(int i = 0, l = items.length(); i < l; i++){
				JSONObject songJsonObject = items.optJSONObject(i);
				// Elements that are not objects, or that lack "uid", are dropped, so the list can
				// be shorter than the array.
				if(songJsonObject != null && songJsonObject.has("uid")){
					lists.add(new SongsEntity(songJsonObject));
				}
			}
		}
		return lists;
	}

	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl + "songs/getRecommendedSongs";
	}
	
	@Override
	protected void init() {
		needLast = true;
	}
	
	public static class GetRecommandedSongsRequest extends LoadMoreRequest{
		public String platFormCode = "P_FAMILY";
	}
	/**
	 * Both callbacks are overridden with empty bodies, so this class takes no action of its own
	 * when the task fails or is cancelled.
	 */
	@Override
	public void onTaskFailed(String msg, int status) {
	}
	@Override
	public void onTaskCancel() {
	}
}

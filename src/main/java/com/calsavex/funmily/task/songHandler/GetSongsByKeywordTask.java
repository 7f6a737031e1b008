/*
 * Searches songs by keyword and turns each "items" element that is an object with a "uid" key into
 * a SongsEntity. The keyword travels in GetSongsByKeywordRequest alongside the inherited paging
 * fields. Four constructors cover a Context or a LoadMoreRefreshable parent, each with or without
 * a completion listener. init is overridden with an empty body, so this task sets no needLast
 * flag.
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
 * 根据关键字搜索歌曲
 */
public final class GetSongsByKeywordTask extends LoadMoreRefreshTask<SongsEntity> {

	public GetSongsByKeywordTask(Context parent,GetSongsByKeywordRequest request,OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(parent, request, listener);
	}

	public GetSongsByKeywordTask(Context parent,GetSongsByKeywordRequest request) {
		super(parent, request);
	}
	
	public GetSongsByKeywordTask(LoadMoreRefreshable singerFragment,GetSongsByKeywordRequest request,OnTaskCompleteListener<ArrayList<SongsEntity>> listener) {
		super(singerFragment, request, listener);
	}

	public GetSongsByKeywordTask(LoadMoreRefreshable singerFragment,GetSongsByKeywordRequest request) {
		super(singerFragment, request);
	}

	/**
	 * The body sets no flags and does not call super.init(), so any setup in the parent's init is
	 * skipped for this task.
	 */
	@Override
	protected void init() {
	}
	
	@Override
	protected ArrayList<SongsEntity> praseJson(JSONObject jsonObject) throws Throwable {
		ArrayList<SongsEntity> lists = new ArrayList<SongsEntity>();
		JSONArray items = jsonObject.optJSONArray("items");
		if(items != null && items.length() > 0){
			for(int i = 0, l = items.length(); i < l; i++){
				JSONObject object = items.optJSONObject(i);
				// Nulls and objects without "uid" are skipped. For example, three elements where
				// one lacks "uid" give a two-entry list.
				if(object != null && object.has("uid")){
					lists.add(new SongsEntity(object));
				}
			}
		}
		return lists;
	}

	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl + "songs/search";
	}
	
	public static final class GetSongsByKeywordRequest extends LoadMoreRequest{
		/**
		 * This is the search term; paging comes from LoadMoreRequest's inherited fields.
		 */
		public String keyword;
	}
}

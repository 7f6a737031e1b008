/*
 * Loads one player's home-album list through the paged LoadMoreRefreshTask flow. The albums arrive
 * as a JSON array string under items.album, and Gson turns that string into PhotoAlbumModel
 * objects. An empty value gives an empty list. GetUserHomeAlbumRequest adds the playerId to the
 * paging request.
 */
package com.calsavex.funmily.task.album;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.album.PhotoAlbumModel;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 美家—获取用户家庭相册列表任务
 */
public class GetUserHomeAlbumTask extends LoadMoreRefreshTask<PhotoAlbumModel> {

	public GetUserHomeAlbumTask(LoadMoreRefreshable loadMoreRefreshable, LoadMoreRequest request){
		super(loadMoreRefreshable, request);
	}
	
	public GetUserHomeAlbumTask(LoadMoreRefreshable loadMoreRefreshable,
			LoadMoreRequest request,
			OnTaskCompleteListener<ArrayList<PhotoAlbumModel>> listener) {
		super(loadMoreRefreshable, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "home/album/getUserHomeAlbum";
	}

	@Override
	protected ArrayList<PhotoAlbumModel> praseJson(JSONObject jsonObject) throws Throwable {
		JSONObject itemsJo = jsonObject.optJSONObject("items");
		// optString returns "" when "album" is missing, and calling toString on a String returns
		// it unchanged.
		String albumstr = itemsJo.optString("album").toString();
		// The value passes through StringUtil.ConvertNull before the empty check.
		albumstr = StringUtil.ConvertNull(albumstr);
		// When there are no albums, the caller gets an empty list rather than null.
		if (TextUtils.isEmpty(albumstr)){
			return new ArrayList<PhotoAlbumModel>();
		}
		// The anonymous TypeToken subclass keeps the generic type, so Gson builds PhotoAlbumModel
		// elements instead of generic maps.
		Type t = new TypeToken<ArrayList<PhotoAlbumModel>>() {}.getType();
		// For example, an album string "[{...},{...}]" produces a list of two models.
		ArrayList<PhotoAlbumModel> model = new Gson().fromJson(albumstr, t);
		
		return model;
	}

	@Override
	protected void init() {
		needToast = true;
	}
	
	public static class GetUserHomeAlbumRequest extends LoadMoreRequest {
		
		public String playerId;
		
		public GetUserHomeAlbumRequest(String playerId){
			this.playerId = playerId;
		}
		
	}
}

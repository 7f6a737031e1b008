/*
 * Loads one page of the compositions a player has uploaded, using LoadMoreRefreshTask paging with
 * a request that carries the player id. praseJson reads the items array directly. It keeps only
 * entries that are JSON objects whose parsed audioPath is non-empty, so a page handed to the
 * listener may hold fewer models than the server sent.
 */
package com.calsavex.funmily.task.composition;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.CompositionModel;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//查询我录制的音频文件
public class GetUploadedCompositionListTask extends LoadMoreRefreshTask<CompositionModel> {

	public GetUploadedCompositionListTask(Context context, LoadMoreRequest request, OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(context, request, listener);
	}

	public GetUploadedCompositionListTask(LoadMoreRefreshable refreshable, LoadMoreRequest request, OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(refreshable, request, listener);
	}

	/* (non-Javadoc)
	 * @see com.calsavex.funmily.abs.BaseTask#praseJson(org.json.JSONObject)
	 */
	@Override
	protected ArrayList<CompositionModel> praseJson(JSONObject jb) throws Throwable {
		
		// Created before any check, so an absent or empty items array still yields an empty list
		// rather than null.
		ArrayList<CompositionModel> models = new ArrayList<CompositionModel>();
		
		JSONArray array = jb.optJSONArray("items");
		if(array != null && array.length() > 0) {
			for(int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// optJSONObject gives null for entries that are not objects, and those entries are
				// dropped. For example, items [{...with audioPath...}, 5, {...without
				// audioPath...}] yields one model.
				if(item != null) {
					CompositionModel model = new CompositionModel(item);
					// only keep compositions that have an audio file
					if(!TextUtils.isEmpty(model.audioPath)) {
						models.add(model);
					}
				}
			}
		}
		return models;
	}
	
	@Override
	protected void init() {
		// Sets the inherited needToast flag without calling super.init().
		needToast = true;;
	}
	
	@Override
	protected String getApiMethodName() {
		return "composition/compositionHandler/getUploadedCompositionList";
	}
	
	public final static class GetUploadedCompositionListRequest extends LoadMoreRequest {
		public String playerId;

		public GetUploadedCompositionListRequest(String playerId) {
			super();
			this.playerId = playerId;
		}
	}
}

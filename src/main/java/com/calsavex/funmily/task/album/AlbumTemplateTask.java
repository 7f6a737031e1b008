/*
 * Fetches the list of home-album templates and turns each element of the response's "items" array
 * into a TemplateModel, in array order. One constructor takes a completion listener and one does
 * not.
 */
package com.calsavex.funmily.task.album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.album.TemplateModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumTemplateTask extends BaseTask<ArrayList<TemplateModel>> {

	public AlbumTemplateTask(Context context, BaseRequest request,
			OnTaskCompleteListener<ArrayList<TemplateModel>> mListener) {
		super(context, request, mListener);
	}
	
	/**
	 * This constructor passes no listener to the base task.
	 */
	public AlbumTemplateTask(Context context, BaseRequest request){
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return "home/album/listHomeAlbumTemplate";
	}

	@Override
	protected ArrayList<TemplateModel> praseJson(JSONObject jsonObject) throws Throwable {
		ArrayList<TemplateModel> results = new ArrayList<TemplateModel>();
		JSONArray arr = jsonObject.optJSONArray("items");
		// Each array element must be a JSON object: getJSONObject throws JSONException otherwise,
		// and the exception leaves praseJson through its throws clause.
		for (int i=0; i<arr.length(); i++){
			TemplateModel model = new TemplateModel(arr.getJSONObject(i));
			results.add(model);
		}
		return results;
	}
}

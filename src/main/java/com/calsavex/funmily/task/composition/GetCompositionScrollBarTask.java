/*
 * Fetches the scrolling composition feed for a given time. praseJson maps the response's items
 * field straight onto AutoScrollerListView.CompositionScrollerResultModel with Gson, instead of
 * walking org.json by hand as the list tasks do. Along the way it logs the whole response.
 */
package com.calsavex.funmily.task.composition;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.view.AutoScrollerListView;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

//获取可翻转的推送语音
public class GetCompositionScrollBarTask extends BaseTask<AutoScrollerListView.CompositionScrollerResultModel> {
	/**
	 * Log tag used by praseJson.
	 */
	public static final String TAG = "GetCompositionScrollBarTask";

	public GetCompositionScrollBarTask(Context context, BaseRequest request, OnTaskCompleteListener<AutoScrollerListView.CompositionScrollerResultModel> listener) {
		super(context, request, listener);
	}

	public GetCompositionScrollBarTask(Context context, BaseRequest request) {
		super(context, request);
	}

	/* (non-Javadoc)
	 * @see com.calsavex.funmily.abs.BaseTask#praseJson(org.json.JSONObject)
	 */
	@Override
	protected AutoScrollerListView.CompositionScrollerResultModel praseJson(JSONObject jb) throws Throwable {
		// Both lines log at error level on every parse, and the second writes out the full
		// response body.
		Log.e(TAG,"praseJson: -------------------------------------------------------");
		Log.e(TAG,"praseJson: "+jb.toString());
		// optString returns the items value as text, so a nested object is re-serialised to JSON
		// for Gson. If items is absent, optString gives an empty string, and Gson's fromJson
		// returns null for empty input.
		String jsonStr = jb.optString("items");
		// The anonymous TypeToken subclass captures the result type, and a new Gson instance is
		// built on each call.
		return new Gson().fromJson(jsonStr, new TypeToken<AutoScrollerListView.CompositionScrollerResultModel>(){}.getType());
	}
	
	@Override
	protected String getApiMethodName() {
		return "composition/compositionHandler/getCompositionScrollBar";
	}
	
	public static class GetCompositionScrollBarRequest extends BaseRequest {
		public String currentTime;

		public GetCompositionScrollBarRequest(String currentTime) {
			super();
			// The time string is sent in whatever format the caller chose; no parsing or
			// validation happens here.
			this.currentTime = currentTime;
		}
	}
}

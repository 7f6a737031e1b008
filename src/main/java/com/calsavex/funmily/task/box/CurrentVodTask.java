/*
 * Requests the box's current on-demand list from "family/command/currentVod" and maps the "items"
 * object into a single VodList.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.VodList;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 获取当前点播列表
 */
public class CurrentVodTask extends BaseTask<VodList> {
	
	public String url = "family/command/currentVod";

	public static class CurrentVodRequest extends BaseRequest {
		public String deviceId;
		
		public CurrentVodRequest(String deviceId) {
			this.deviceId = deviceId;
		}
	}

	public CurrentVodTask(Context context, BaseRequest request,
			OnTaskCompleteListener<VodList> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected String getApiMethodName() {
		return url;
	}

	@Override
	protected VodList praseJson(JSONObject json) throws Throwable {
		JSONObject jsonObject = json.optJSONObject("items");
		// Starts from an empty VodList so that a missing or non-object "items" still returns a
		// non-null result rather than null.
		VodList vodList = new VodList();
		if (jsonObject != null) {
			vodList = new VodList(jsonObject);
			return vodList;
		}
		return vodList;
	}
	
}

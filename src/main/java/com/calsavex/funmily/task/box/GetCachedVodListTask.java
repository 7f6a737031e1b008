/*
 * Points a BaseTask at "family/command/getCachedVodList", typed to deliver a list of SongsEntity.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.song.SongsEntity;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @功能描述 获取已缓存点播列表
 */
public class GetCachedVodListTask extends BaseTask<ArrayList<SongsEntity>> {
	
	public String url = "family/command/getCachedVodList";

	public GetCachedVodListTask(Context context,
			BaseRequest request,
			OnTaskCompleteListener<ArrayList<SongsEntity>> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected String getApiMethodName() {
		return url;
		
	}

	@Override
	protected ArrayList<SongsEntity> praseJson(JSONObject json)
			throws Throwable {
		// The response body is not read and the parsed result is null, so a listener must handle a
		// null list.
		return null;
	}
}

/*
 * Asks the server for an album download address with an HTTP GET and returns the "downloadUrl"
 * string found under "items".
 */
package com.calsavex.funmily.task.album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import org.json.JSONObject;

/**
 * 获取下载地址任务
 */
public class GetDownloadUrlTask  extends BaseTask<String> {

	public GetDownloadUrlTask(Context context, BaseRequest request, OnTaskCompleteListener<String> mListener) {
		super(context, request, mListener);
	}

	@Override
	protected String getApiMethodName() {
		return "home/album/getDownloadUrl";
	}

	@Override
	protected String praseJson(JSONObject jsonObject) throws Throwable {
		// optString yields "" when "items" has no downloadUrl key.
		return jsonObject.optJSONObject("items").optString("downloadUrl");
	}

	@Override
	protected void init() {
		this.method_type = HttpManger.MethodType.get;
		this.needRestart = true;
	}
}

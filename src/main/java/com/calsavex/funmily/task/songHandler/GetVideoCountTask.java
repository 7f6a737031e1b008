/*
 * Asks the current device's address for the number of recordings. It returns the "count" field of
 * the response's "items" object as a string. The full URL is built in getApiMethodName from the
 * device address, rather than by overriding getRequesturl as NoticeVideoUploadTask does.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 获取录音条数
 */
public class GetVideoCountTask extends BaseTask<String>{

	public GetVideoCountTask(Context context, BaseRequest params,
			OnTaskCompleteListener<String> listener) {
		super(context, params, listener);
	}
	
	public GetVideoCountTask(Context context, BaseRequest params) {
		super(context, params);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.getDeviceInfo().getAddress() + "family/command/getVideoCount";
	}

	@Override
	protected String praseJson(JSONObject jsonObject) throws Throwable {
		// optString returns the value as text, so a numeric count of 7 comes back as "7".
		return jsonObject.optJSONObject("items").optString("count");
	}
	
	public static class GetVideoCountRequest extends BaseRequest{
		
		/**
		 * Identifies the device whose recordings are counted.
		 */
		public String deviceId;
		
		public GetVideoCountRequest(String deviceId){
			this.deviceId = deviceId;
		}
	}

}

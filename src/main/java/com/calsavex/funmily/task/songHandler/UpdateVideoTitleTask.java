/*
 * Renames a recording on the device by sending the player id, the recording uid and the new title,
 * and reports true when a response is parsed. The device address is prefixed inside
 * getApiMethodName rather than through getRequesturl.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 更改录音名
 */
public class UpdateVideoTitleTask extends BaseTask<Boolean>{
	
	public UpdateVideoTitleTask(Context context, BaseRequest params,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, params, listener);
	}

	public UpdateVideoTitleTask(Context context, BaseRequest params) {
		super(context, params);
	}
	
	@Override
	protected String getApiMethodName() {
		return Constants.getDeviceInfo().getAddress() + "family/command/updateVideoTitle";
	}
	
	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// The body is ignored, so the result says only that a response reached parsing.
		return true;
	}
	
	public static class UpdateVideoTitleRequest extends BaseRequest{
		
		public String playerId;
		
		public String title;
		
		public String uid;
		
		/**
		 * The argument order is playerId, uid, title; swapping uid and title still compiles but
		 * puts each value in the other field.
		 */
		public UpdateVideoTitleRequest(String playerId, String uid, String title){
			this.playerId = playerId;
			this.uid = uid;
			this.title = title;
		}
	}
}

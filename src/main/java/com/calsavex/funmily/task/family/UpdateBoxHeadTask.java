/*
 * Updates a device's nickname and head image for a given player. The endpoint path comes from a
 * public, mutable url field rather than a literal, and praseJson returns true without reading the
 * response.
 */
package com.calsavex.funmily.task.family;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

//修改设备头像信息
public class UpdateBoxHeadTask extends BaseTask<Boolean> {
	
	/**
	 * Non-final and public, so a caller can replace the path that getApiMethodName returns before
	 * the task runs.
	 */
	public String url = "family/command/updateBoxHead";

	/**
	 * Takes the concrete UpdateBoxHeadRequest type, so only that request class can be passed here.
	 */
	public UpdateBoxHeadTask(Context context, UpdateBoxHeadRequest jsonHttpRequest, OnTaskCompleteListener<Boolean> listener) {
		super(context, jsonHttpRequest, listener);
	}

	@Override
	protected String getApiMethodName() {
		return url;
	}

	/* (non-Javadoc)
	 * @see com.calsavex.funmily.abs.BaseTask#praseJson(org.json.JSONObject)
	 */
	@Override
	protected Boolean praseJson(JSONObject jb) throws Throwable {
		// Response content is ignored; reaching parse means true.
		return true;
	}
	
	public static final class UpdateBoxHeadRequest extends BaseRequest {
		public String deviceId;
		public String playerId;
		public String nickName;
		public String headPath;
		
		public UpdateBoxHeadRequest(String deviceId, String playerId, String nickName, String headPath) {
			super();
			this.deviceId = deviceId;
			this.playerId = playerId;
			this.nickName = nickName;
			this.headPath = headPath;
		}
	}

}

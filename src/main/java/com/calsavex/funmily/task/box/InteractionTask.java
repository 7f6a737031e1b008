/*
 * Starts an interaction with the box through "family/command/interaction", sending device, player,
 * nickname and head path, and maps the "items" object into a BoxInteractionStatus.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.BoxInteractionStatus;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 发起互动
 */
public class InteractionTask extends BaseTask<BoxInteractionStatus> {
	
	public String url = "family/command/interaction";

	/**
	 * Carries the same four fields as the request in IsInteractionTask, but is a separate type, so
	 * each task is built with its own request class.
	 */
	public static class InteractionRequest extends BaseRequest {
		public String deviceId;
		public String playerId;
		public String nickName;
		public String headPath;
		
		public InteractionRequest (String deviceId,String playerId,String nickName,String headPath) {
			this.deviceId = deviceId;
			this.playerId = playerId;
			this.nickName = nickName;
			this.headPath = headPath;
		}
	}

	public InteractionTask(Context context, BaseRequest request,
			OnTaskCompleteListener<BoxInteractionStatus> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected String getApiMethodName() {
		return url;
	}

	@Override
	protected BoxInteractionStatus praseJson(JSONObject json) throws Throwable {
		JSONObject jsonObject = json.optJSONObject("items");
		// When "items" is missing, an empty BoxInteractionStatus from the no-argument constructor
		// is returned, so the listener never receives null. IsInteractionTask returns null for the
		// same case.
		BoxInteractionStatus status = new BoxInteractionStatus();
		if (jsonObject != null) {
			status = new BoxInteractionStatus(jsonObject);
		}
		return status;
	}
	
	@Override
	protected void init() {
		super.init();
	}
	
}

/*
 * Queries the current interaction state from "family/command/isInteraction", sending the same
 * fields as InteractionTask, and maps the "items" object into a BoxInteractionStatus.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.BoxInteractionStatus;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 查询互动状态
 */
public class IsInteractionTask extends BaseTask<BoxInteractionStatus> {
	
	public String url = "family/command/isInteraction";

	/**
	 * Carries the same fields as InteractionTask.InteractionRequest, but is its own class.
	 */
	public static class IsInteractionRequest extends BaseRequest {
		public String deviceId;
		public String playerId;
		public String nickName;
		public String headPath;
		
		public IsInteractionRequest (String deviceId,String playerId,String nickName,String headPath) {
			this.deviceId = deviceId;
			this.playerId = playerId;
			this.nickName = nickName;
			this.headPath = headPath;
		}
	}

	public IsInteractionTask(Context context, BaseRequest request,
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
		// Unlike InteractionTask, a missing or non-object "items" yields null here, so a listener
		// must check for null before reading the status.
		BoxInteractionStatus status = null;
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

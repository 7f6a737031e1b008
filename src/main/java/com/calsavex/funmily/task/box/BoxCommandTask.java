/*
 * Sends a box control command to "family/command/boxCommand" through the BaseTask machinery and
 * reports a Boolean result. The nested request carries the command type, target device and player,
 * an optional body, and the sender's head path and nickname. The task itself only supplies the
 * endpoint path, a parser and the needToast flag.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 控制盒子指令
 */
public class BoxCommandTask extends BaseTask<Boolean> {
	
	/**
	 * Public and non-final, so a caller may replace the path before the task runs;
	 * getApiMethodName returns whatever this field holds at call time.
	 */
	public String url = "family/command/boxCommand";

	public static class BoxCommandTaskRequest extends BaseRequest {
		public int type;
		public String deviceId;
		public String playerId;
		public String body;
		public String headPath;
		public String nickName;
		
		/**
		 * Leaves body null; use the six-argument form when the command needs a payload.
		 */
		public BoxCommandTaskRequest (int type, String deviceId, String playerId,String headPath,String nickName) {
			this.type = type;
			this.deviceId = deviceId;
			this.playerId = playerId;
			this.headPath = headPath;
			this.nickName = nickName;
		}
		
		public BoxCommandTaskRequest (int type, String deviceId, String playerId, String body,String headPath,String nickName) {
			this.body = body;
			this.deviceId = deviceId;
			this.playerId = playerId;
			this.type = type;
			this.headPath = headPath;
			this.nickName = nickName;
		}
	}

	public BoxCommandTask(Context context, BaseRequest request) {
		super(context, request);
	}

	public BoxCommandTask(Context context, BaseRequest request,
			OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected String getApiMethodName() {
		return url;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return false;
	}
	
	@Override
	protected void init() {
		super.init();
		// Set after super.init() so that nothing the base initialisation assigns can overwrite it.
		needToast = true;
	}
	
}

/*
 * Asks the message service for a receiving room for one user and parses items.roomInfo into a
 * ChatRoom. Unlike GetMessageTokenTask, a missing items or roomInfo yields null, so listeners
 * receive a null room in that case.
 */
package com.calsavex.funmily.task.mettingCall;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.call.ChatRoom;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 获取消息接收房间
 */
public class ApplyMessageRoomTask extends BaseTask<ChatRoom> {

	@Override
	protected void init() {
		// Calls super.init() first, so the superclass defaults are applied before needToast is
		// raised.
		super.init();
		needToast = true;

	}

	public ApplyMessageRoomTask(Context context, BaseRequest request, OnTaskCompleteListener<ChatRoom> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "msg/applyRoom";
	}


	@Override
	protected ChatRoom praseJson(JSONObject jb) throws Throwable {
		// For example, {"items":{}} reaches the inner else and returns null.
		JSONObject data = jb.optJSONObject("items");
		if(data!=null){
			JSONObject o = data.optJSONObject("roomInfo");
			if(o!=null){
				ChatRoom model = new ChatRoom(o);
				return model;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	public static class ApplyMessageRoomRequest extends BaseRequest {
		/**
		 * Defaults 1 and 2 are fixed; the constructor sets only msgUserId.
		 */
		public int msgUserType=1;
		public int msgSource=2;
		public String msgUserId;

		public ApplyMessageRoomRequest(String msgUserId) {
			super();
			this.msgUserId = msgUserId;
		}
	}
}

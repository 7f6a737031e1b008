/*
 * Requests a messaging token for a user and parses items.tokenInfo into a TokenInfo. When items or
 * tokenInfo is absent, it returns a TokenInfo from the no-argument constructor instead of null, so
 * a completed parse always hands back an object.
 */
package com.calsavex.funmily.task.mettingCall;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.call.TokenInfo;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 获取消息Token
 */
public class GetMessageTokenTask extends BaseTask<TokenInfo> {

	public GetMessageTokenTask(Context context, BaseRequest request, OnTaskCompleteListener<TokenInfo> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "msg/getMessageToken";
	}

	@Override
	protected TokenInfo praseJson(JSONObject jb) throws Throwable {
		// For example, {"items":{}} takes the inner else and returns new TokenInfo(), and a body
		// with no items takes the outer else.
		JSONObject data = jb.optJSONObject("items");
		if(data!=null){
			JSONObject o = data.optJSONObject("tokenInfo");
			if(o!=null){
				TokenInfo model = new TokenInfo(o);
				return model;
			}else{
				return new TokenInfo();
			}
		}else{
			return new TokenInfo();
		}
	}

	public static class GetMessageTokenRequest extends BaseRequest {
		/**
		 * Fixed defaults with the same values as ApplyMessageRoomRequest; the constructor never
		 * changes them.
		 */
		public int msgSource=2;
		public int msgUserType=1;
		public String msgUserId;
		public String msgUserName;

		/**
		 * Adds msgUserName, which ApplyMessageRoomRequest does not send; both strings are stored
		 * unchecked.
		 */
		public GetMessageTokenRequest(String msgUserId, String msgUserName) {
			super();
			this.msgUserId = msgUserId;
			this.msgUserName = msgUserName;
		}
	}
}

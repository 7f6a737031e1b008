/*
 * Sends a magic id and a player id to "family/myMsg/judgePlayerMagicId". The parse step returns
 * true whenever it is reached and reads nothing from the response.
 */
package com.calsavex.funmily.task.myMsgHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class JudgePlayerMagicIdTask extends BaseTask<Boolean> {

	public JudgePlayerMagicIdTask(Context context, BaseRequest request,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return true;
	}

	@Override
	protected String getApiMethodName() {
		return "family/myMsg/judgePlayerMagicId";
	}
	
	/**
	 * Holds the two values the check is made on; the constructor stores both as given, without
	 * validation.
	 */
	public static class JudePlayerMagicIdRequest extends BaseRequest {

		public String magicId;
		public String playerId;

		public JudePlayerMagicIdRequest(String magicId,String playerId) {
			this.magicId=magicId;
			this.playerId=playerId;

		}
	}

}

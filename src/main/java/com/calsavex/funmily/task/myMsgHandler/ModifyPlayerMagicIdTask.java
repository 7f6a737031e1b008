/*
 * Asks "family/myMsg/modifyPlayerMagicId" to set a player's magic id, with
 * ModifyPlayerMagicRequest carrying the new id and the player. Parsing reads nothing from the
 * response and returns true.
 */
package com.calsavex.funmily.task.myMsgHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class ModifyPlayerMagicIdTask extends BaseTask<Boolean> {

	public ModifyPlayerMagicIdTask(Context context, BaseRequest request,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return true;
	}

	@Override
	protected void init() {
		super.init();
		// Unlike the judge task, this one enables needToast, and it does so after super.init(), so
		// anything the base setup assigns cannot override it.
		needToast=true;
	}
	@Override
	protected String getApiMethodName() {
		return "family/myMsg/modifyPlayerMagicId";
	}

	public static class ModifyPlayerMagicRequest extends BaseRequest {

		public String magicId;
		public String playerId;

		public ModifyPlayerMagicRequest(String magicId, String playerId) {
			this.magicId=magicId;
			this.playerId=playerId;
		}
	}

}

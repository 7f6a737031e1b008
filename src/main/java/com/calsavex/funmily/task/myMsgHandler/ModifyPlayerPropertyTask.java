/*
 * Changes one profile property of a player through "login/userHandler/modifyPlayerProperty". A
 * SendKeyType picks the property, getValue maps it to the numeric key the request sends, and the
 * new value travels as a string. The response body is ignored and the result is true.
 */
package com.calsavex.funmily.task.myMsgHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class ModifyPlayerPropertyTask extends BaseTask<Boolean> {

	public ModifyPlayerPropertyTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return true;
	}

	@Override
	protected void init() {
		super.init();
		needToast = true;
	}

	@Override
	protected String getApiMethodName() {
		return "login/userHandler/modifyPlayerProperty";
	}
	
	public enum SendKeyType {

		nickName, head, gender, bornDate, brief, city;

		/**
		 * The mapping uses an explicit switch rather than ordinal() because of the declaration
		 * order, which puts brief before city: city has ordinal 5 but maps to 4, and brief has
		 * ordinal 4 but maps to 5. A null type throws NullPointerException at the switch.
		 */
		public static int getValue(SendKeyType type) {
			int result=0;
			switch (type) {
			case nickName:
				result=0;
				break;
			case head:
				result=1;
				break;
			case gender:
				result=2;
				break;
			case bornDate:
				result=3;
				break;
			case city:
				result=4;
				break;
			case brief:
				result=5;
				break;
			default:
				break;
			}
			return result;
		}

	}

	public final static class ModifyPlayerPropertyRequest extends BaseRequest {
		/** 0：昵称、1：头像、2：性别、3：出生年月、4:城市、5：个人简介 */
		public int key;
		/** 更改后的属性值 */
		public String value;
		/** 玩家id */
		public String playerId;

		public ModifyPlayerPropertyRequest(SendKeyType key, String value, String playerId) {
			this.key = SendKeyType.getValue(key);
			this.value = value;
			this.playerId = playerId;
		}
		/**
		 * Lets one request object be reused for another property: the key and the value change
		 * together while playerId stays the same.
		 */
		public void setKey(SendKeyType key, String value) {
			this.key = SendKeyType.getValue(key);
			this.value = value;
		}
	}

}

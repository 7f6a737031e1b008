/*
 * Renames a device box: UpdateBoxNameRequest holds the device id and the new name, and the parse
 * step ignores the response and returns true.
 */
package com.calsavex.funmily.task.myMsgHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class UpdateBoxNameTask extends BaseTask<Boolean>{

	/**
	 * getApiMethodName returns this public instance field, so changing it on one instance changes
	 * the endpoint path for that instance only.
	 */
	public String url="family/myMsg/updateBoxName";
	
	
	public UpdateBoxNameTask(Context context, UpdateBoxNameRequest request,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	public static final class UpdateBoxNameRequest extends BaseRequest{
		public String deviceId;//设备Id
		public String name;//盒子新名字
		
		public UpdateBoxNameRequest(String deviceId,String name){
			this.deviceId=deviceId;
			this.name=name;
		}
	}

	@Override
	protected String getApiMethodName() {
		return url;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return true;
	}
}

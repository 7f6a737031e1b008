/*
 * Calls "family/command/canUse" to ask whether the feature is usable. The response body is never
 * read, and any response that reaches praseJson is reported as true.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 是否可用
 */
public class CanUseTask extends BaseTask<Boolean> {
	
	public CanUseTask (Context context,BaseRequest request,OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context,request,onTaskCompleteListener);
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return true;
	}

	@Override
	protected String getApiMethodName() {
		return "family/command/canUse";
	}
}

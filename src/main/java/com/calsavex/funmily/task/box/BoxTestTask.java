/*
 * Calls an endpoint path chosen by the caller, logs the raw response text and reports true
 * whenever parsing is reached.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.activity.util.LogUtil;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 测试接口
 */
public class BoxTestTask extends BaseTask<Boolean> {
	
	public String url;
	
	public BoxTestTask(Context context,String url,BaseRequest request,OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context,request,onTaskCompleteListener);
		// Returned unchanged by getApiMethodName, with no prefix or box address added.
		this.url = url;
	}

	@Override
	protected String getApiMethodName() {
		return url;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		LogUtil.d("tyler",json.toString());
		return true;
	}
}

/*
 * Asks the box to open its mini program via "family/command/openBoxProgram", sending only the
 * device id. Any response that reaches parsing is reported as true.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @功能描述 打开盒子小程序
 */
public class OpenBoxProgramTask extends BaseTask<Boolean> {

	public String url = "family/command/openBoxProgram";

	public static class OpenBoxProgramRequest extends BaseRequest {
		public String deviceId;

		public OpenBoxProgramRequest(String deviceId) {
			this.deviceId = deviceId;
		}
	}
	public OpenBoxProgramTask(Context context, BaseRequest request,
			OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected String getApiMethodName() {
        // Constants.routerAddr is read on every call. When it is set, it is prefixed directly with
        // no separator added, so it must already end with whatever separator the path needs.
        // Otherwise the relative url field is returned.
        if (!TextUtils.isEmpty(Constants.routerAddr))
            return Constants.routerAddr + "family/command/openBoxProgram";
		return url;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		return true;
	}
	
	@Override
	protected void init() {
		super.init();
		// Set after super.init() so the base initialisation cannot overwrite it.
		needToast = true;
	}
}

/*
 * Notifies the device that a recording was uploaded, identified by a uid and a composition id.
 * getRequesturl supplies the device address, and getApiMethodName supplies the relative method
 * path. The reply body is never read, so reaching praseJson yields true.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 录音之后上传接口
 */
public class NoticeVideoUploadTask extends BaseTask<Boolean>{
	
	public NoticeVideoUploadTask(Context context, BaseRequest params,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, params, listener);
	}

	public NoticeVideoUploadTask(Context context, BaseRequest params) {
		super(context, params);
	}
	
	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// The JSON is not inspected; any response that gets this far counts as success.
		return true;
	}
	
	@Override
	protected String getRequesturl() {
		// Replaces the base request URL with the current device's address.
		return Constants.getDeviceInfo().getAddress();
	}
	
	@Override
	protected String getApiMethodName() {
		return "family/command/noticeVideoUpload";
	}
	
	public static class NoticeVideoUploadRequest extends BaseRequest {
		
		public String uid;
		
		public String compositionId;
		
		public NoticeVideoUploadRequest(String uid, String compositionId){
			this.uid = uid;
			this.compositionId = compositionId;
		}
	}
}

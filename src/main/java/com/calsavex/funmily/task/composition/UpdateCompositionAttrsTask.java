/*
 * Sends new attributes for one composition, its title and front cover image, identified by file id
 * and box device id. The request holds the four values as public fields. praseJson ignores the
 * body and returns true.
 */
package com.calsavex.funmily.task.composition;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

//修改音频名称，修改封面
public class UpdateCompositionAttrsTask extends BaseTask<Boolean> {

	public UpdateCompositionAttrsTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	/**
	 * This constructor takes no listener.
	 */
	public UpdateCompositionAttrsTask(Context context, BaseRequest request) {
		super(context, request);
	}

	/* (non-Javadoc)
	 * @see com.calsavex.funmily.abs.BaseTask#praseJson(org.json.JSONObject)
	 */
	@Override
	protected Boolean praseJson(JSONObject jb) throws Throwable {
		// Any response that reaches parsing counts as success; nothing in the body is checked.
		return true;
	}

	
	@Override
	protected String getApiMethodName() {
		return "composition/compositionHandler/updateCompositionAttrs";
	}
	
	public static class UpdateCompositionAttrsRequest extends BaseRequest {
		public String fileId;
		public String boxDeviceId;
		public String title;
		public String frontCover;
		
		/**
		 * All four arguments are stored without null checks, so a null title or cover is sent
		 * as-is.
		 */
		public UpdateCompositionAttrsRequest(String fileId, String boxDeviceId, String title, String frontCover) {
			super();
			this.fileId = fileId;
			this.boxDeviceId = boxDeviceId;
			this.title = title;
			this.frontCover = frontCover;
		}
	}
}

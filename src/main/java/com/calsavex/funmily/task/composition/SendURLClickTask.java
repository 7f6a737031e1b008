/*
 * Reports a URL click, tagged with a stats type and a key, to a counting endpoint. praseJson never
 * reads the body and returns true, so the listener gets true whenever parsing is reached.
 */
package com.calsavex.funmily.task.composition;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

//统计出广点击情况
public class SendURLClickTask extends BaseTask<Boolean> {

	public SendURLClickTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected Boolean praseJson(JSONObject jb) throws Throwable {
		// Success is not read from the response.
		return true;
	}

	
	@Override
	protected String getApiMethodName() {
		return "sts/count/sendURLClick";
	}
	
	public static class SendURLClickRequest extends BaseRequest {
		
		/**
		 * Both values are stored unchecked; the fields are declared below the constructor.
		 */
		public SendURLClickRequest(int ststype, String key) {
			super();
			this.ststype = ststype;
			this.key = key;
		}

		public int ststype;
		public String key;

		
	}
}

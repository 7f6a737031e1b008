/*
 * Fetches the status of one box from "family/command/boxStatus" and turns the response's "items"
 * array into a list of BoxStatus objects, one per array entry. The request carries only the device
 * id.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.box.BoxStatus;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能描述 获取盒子状态
 */
public class BoxStatusTask extends BaseTask<ArrayList<BoxStatus>> {
	
	public String url = "family/command/boxStatus";

	public static class BoxStatusRequest extends BaseRequest {
		public String deviceId;
		
		public BoxStatusRequest (String deviceId) {
			this.deviceId = deviceId;
		}
	}
	
	public BoxStatusTask (Context context,BaseRequest request,OnTaskCompleteListener<ArrayList<BoxStatus>> onTaskCompleteListener) {
		super (context,request,onTaskCompleteListener);
	}
	
	@Override
	protected String getApiMethodName() {
		return url;
	}

	@Override
	protected ArrayList<BoxStatus> praseJson(JSONObject json) throws Throwable {
		ArrayList<BoxStatus> swipeList = new ArrayList<BoxStatus>();
		// A missing or non-array "items" gives null here, and the result is then an empty list
		// rather than null.
		JSONArray array = json.optJSONArray("items");
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				// optJSONObject yields null for an entry that is not an object, and that null is
				// passed to the BoxStatus constructor as it is.
				swipeList.add(new BoxStatus(array.optJSONObject(i)));
			}
		}
		return swipeList;
	}
	
	@Override
	protected void init() {
		super.init();
	}
}

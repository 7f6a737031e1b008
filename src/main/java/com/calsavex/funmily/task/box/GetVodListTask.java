/*
 * Fetches the box's on-demand queue from "family/command/getVodList" through ReFreshListTask and
 * turns each object in items.list into a VodList. An optional head string, when non-empty, is
 * prefixed to the path. The request asks for up to 100 entries by setting count in its
 * constructor.
 */
package com.calsavex.funmily.task.box;

import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.abs.ReFreshListTask;
import com.calsavex.funmily.model.box.VodList;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能描述 点播列表
 */
public class GetVodListTask extends ReFreshListTask<VodList> {
	
	public String url = "family/command/getVodList";
	
	public static class GetVodListRequest extends LoadMoreRequest {
		public String deviceId;
		public String nickName;
		public String headPath;
		
		public GetVodListRequest(String deviceId,String nickName,String headPath) {
			this.deviceId = deviceId;
			this.nickName = nickName;
			this.headPath = headPath;
			// count is inherited from LoadMoreRequest; setting it here replaces whatever default
			// it had.
			this.count = 100;
		}

	}
	
	/**
	 * Empty by default, which gives the relative path. getApiMethodName reads it at call time, so
	 * it must be set before the task runs. For example, head "H/" gives
	 * "H/family/command/getVodList".
	 */
	public String head = "";

	public GetVodListTask(Refreshable refreshable, BaseRequest request,
			OnTaskCompleteListener<ArrayList<VodList>> onTaskCompleteListener) {
		super(refreshable, request, onTaskCompleteListener);
	}

	@Override
	protected String getApiMethodName() {
		return TextUtils.isEmpty(head) ? url : head + url;
	}

	@Override
	protected ArrayList<VodList> praseJson(JSONObject json) throws Throwable {
		ArrayList<VodList> list = new ArrayList<VodList>();
		JSONObject jsonObject = json.optJSONObject("items");
		if (jsonObject != null) {
			JSONArray array = jsonObject.optJSONArray("list");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					// optJSONObject returns null for a non-object entry, and that entry is skipped
					// instead of creating a VodList.
					if (item != null) {
						VodList vodList = new VodList(item);
						list.add(vodList);
					}
				}
			}
		}
		return list;
	}
	
	@Override
	protected void init() {
		super.init();
		// Set after super.init() so the base initialisation cannot overwrite it.
		needToast = true;
	}
	
}

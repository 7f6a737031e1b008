/*
 * Fetches a list of regions from the "family/myMsg/getCitys" endpoint and turns the items.province
 * array in the response into ProvinceModel objects. GetCityRequest carries the level and the
 * parent code. If any part of the response is missing, the parse step returns an empty list rather
 * than throwing.
 */
package com.calsavex.funmily.task.myMsgHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.ProvinceModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCityTask extends BaseTask<ArrayList<ProvinceModel>> {

	public GetCityTask(Context context, BaseRequest request, OnTaskCompleteListener<ArrayList<ProvinceModel>> listener) {
		super(context, request, listener);
	}

	@Override
	protected ArrayList<ProvinceModel> praseJson(JSONObject json) throws Throwable {
		// The list is created before any checks so that each early return hands back an empty
		// list, never null.
		ArrayList<ProvinceModel> ret = new ArrayList<ProvinceModel>();
		JSONObject items = json.optJSONObject("items");
		if (items == null) {
			return ret;
		}
		JSONArray array = items.optJSONArray("province");
		if (array == null) {
			return ret;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			// optJSONObject returns null for entries that are not objects, and those are skipped,
			// so the result can be shorter than the array.
			if (obj == null) {
				continue;
			}
			ret.add(new ProvinceModel(obj));
		}
		return ret;
	}

	@Override
	protected String getApiMethodName() {
		return "family/myMsg/getCitys";
	}

	@Override
	protected void init() {
		super.init();
		needToast = true;
		needLast = true;
		needRestart = true;
	}

	public static class GetCityRequest extends BaseRequest {

		public int type;
		public String parentCode;

		/**
		 * @param type
		 *            1:"省"2:"市"
		 */
		public GetCityRequest(int type, String parentCode) {
			this.type = type;
			this.parentCode = parentCode;
		}
	}

}

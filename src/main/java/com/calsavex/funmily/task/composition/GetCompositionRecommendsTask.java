/*
 * Fetches the recommended compositions and turns the response into a list of CompositionModel for
 * a ReFreshListTask. praseJson walks the items.data array and builds one model per entry, keeping
 * the server's order.
 */
package com.calsavex.funmily.task.composition;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.ReFreshListTask;
import com.calsavex.funmily.model.CompositionModel;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//获得推荐的几个音频
public class GetCompositionRecommendsTask extends ReFreshListTask<CompositionModel> {

	public GetCompositionRecommendsTask(Refreshable refreshable,
			BaseRequest request,
			OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(refreshable, request, listener);
	}

	/**
	 * This constructor takes no listener.
	 */
	public GetCompositionRecommendsTask(Refreshable refreshable,
			BaseRequest request) {
		super(refreshable, request);
	}

	@Override
	protected ArrayList<CompositionModel> praseJson(JSONObject jb)
			throws Throwable {
		// A missing items object or data array yields an empty list, never null; for example
		// {"items":{}} returns [].
		JSONObject data = jb.optJSONObject("items");
		ArrayList<CompositionModel> items = new ArrayList<CompositionModel>();
		if(data != null) {
			JSONArray array = data.optJSONArray("data");
			if(array != null && array.length() > 0) {
				for(int i = 0; i < array.length(); i++) {
					// Each entry is passed on as optJSONObject returns it, so entry i becomes list
					// element i.
					items.add(new CompositionModel(array.optJSONObject(i)));
				}
			}
		}
		return items;
	}

	@Override
	protected String getApiMethodName() {
		return "composition/compositionHandler/getCompositionRecommends";
	}

}

/*
 * Loads recommended songs through the paged load-more/refresh flow of LoadMoreRefreshTask, turning
 * each "items" element into a CompositionModel. One constructor binds the task to a
 * LoadMoreRefreshable and the other to a Context; both take a listener for the resulting list.
 */
package com.calsavex.funmily.task.album;

import android.content.Context;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.CompositionModel;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取推荐的歌曲列表任务
 */
public class GetRecommandSongsTask extends LoadMoreRefreshTask<CompositionModel> {


	public GetRecommandSongsTask(LoadMoreRefreshable loadMoreRefreshable, LoadMoreRequest request,
			OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(loadMoreRefreshable, request, listener);
	}
	
	public GetRecommandSongsTask(Context context, LoadMoreRequest request,  OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "home/album/getRecommandSongs";
	}

	@Override
	protected ArrayList<CompositionModel> praseJson(JSONObject jsonObject) throws Throwable {
		ArrayList<CompositionModel> results = new ArrayList<CompositionModel>();
		JSONArray recommendSongsArray = jsonObject.optJSONArray("items");
		// A missing or empty "items" array yields an empty list, not null.
		if(recommendSongsArray != null && recommendSongsArray.length() > 0){
			for(int i=0;i<recommendSongsArray.length();i++){
				// optJSONObject returns null for an element that is not an object; that element is
				// skipped, so one bad entry does not abort the rest.
				JSONObject songJO = recommendSongsArray.optJSONObject(i);
				if(songJO != null){
					// The second argument, true, is passed through to CompositionModel, which
					// decides its effect.
					results.add(new CompositionModel(songJO,true));
				}
			}
		}
		
		return results;
	}

	@Override
	protected void init() {
		needToast = true;
	}
}

/*
 * Fetches the home page song buttons and turns each element of the response's "items" array into a
 * SongButtonEntity, keeping array order. One constructor takes a GetHomePageSongButtonsRequest
 * with a listener. The other takes only a Context. The base task drives the calls, and praseJson
 * is the only method here with real logic.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.song.SongButtonEntity;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取主界面按钮的信息
 */
public class GetHomePageSongButtonsTask extends BaseTask<ArrayList<SongButtonEntity>>{
	
	public GetHomePageSongButtonsTask(Context context,
			GetHomePageSongButtonsRequest params,
			OnTaskCompleteListener<ArrayList<SongButtonEntity>> listener) {
		super(context, params, listener);
	}
	
	public GetHomePageSongButtonsTask(Context context) {
		// Passes null as the request object, and no listener is supplied.
		super(context, null);
	}
	
	@Override
	protected void init() {
		needLast = true;
	}
	
	@Override
	protected ArrayList<SongButtonEntity> praseJson(JSONObject jsonObject) throws Throwable {
		// A missing "items" key gives null here instead of throwing, and the check below turns
		// that into an empty list.
		JSONArray items = jsonObject.optJSONArray("items");
		ArrayList<SongButtonEntity> lists = new ArrayList<SongButtonEntity>();
		if(items != null && items.length() > 0){
			for(int i = 0; i < items.length(); i++){
				SongButtonEntity entity = new SongButtonEntity(items.getJSONObject(i));
				lists.add(entity);
			}
		}
		return lists;
	}
	
	@Override
	protected String getApiMethodName() {
		return "login/commonHandler/getHomePageSongButtons";
	}
	
	public static class GetHomePageSongButtonsRequest extends BaseRequest{

		/**
		 * The constructor always overwrites this initializer, so a null serverType argument leaves
		 * the field null rather than "1".
		 */
		public String appServerType = "1";

		public GetHomePageSongButtonsRequest(String serverType) {
			this.appServerType = serverType;
		}
	}
}

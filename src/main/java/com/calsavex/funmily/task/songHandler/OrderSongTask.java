/*
 * Adds a song to a player's list through the relative "family/song/vod" method. It reports true
 * whenever a response reaches parsing. The request ties a song id to a player id and a box id.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 添加歌曲到点播列表
 */
public class OrderSongTask extends BaseTask<Boolean>{
	
	
	public OrderSongTask(Context context, BaseRequest params,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, params, listener);
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		return true;
	}

	@Override
	protected String getApiMethodName() {
		return "family/song/vod";
	}
	
	public static class OrderSongRequest extends BaseRequest{
		
		public String playerId;
		
		public String songId;
		
		public String boxId;
		
		public OrderSongRequest(String machineId, String homeStandardId, String songId){
			// The argument names differ from the fields: machineId becomes playerId and
			// homeStandardId becomes boxId. The argument order is therefore player, box, song.
			this.playerId = machineId;
			this.boxId = homeStandardId;
			this.songId = songId;
		}
	}
}

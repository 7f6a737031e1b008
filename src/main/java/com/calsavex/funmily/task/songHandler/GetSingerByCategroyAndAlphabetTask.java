/*
 * Asks the songs service for singers filtered by a category id and an initial letter. It hands
 * back the whole response as raw JSON text and leaves all parsing to the caller. The request class
 * carries the two filters plus the inherited paging fields.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 根据歌手种类和首字母进行检索
 */
public class GetSingerByCategroyAndAlphabetTask extends BaseTask<String>{

	public GetSingerByCategroyAndAlphabetTask(Context context,
			BaseRequest params, OnTaskCompleteListener<String> listener) {
		super(context, params, listener);
	}

	@Override
	protected String praseJson(JSONObject jsonObject) throws Throwable {
		// No fields are read here; the caller gets the full object serialized by toString.
		return jsonObject.toString();
	}

	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl+"songs/getSingersByCategoryAndAlphabet";
	}
	
	public static class GetSingerByCategroyAndAlphabetRequest extends LoadMoreRequest{
		public String categoryId;
		
		public String alphabet;
		
		public GetSingerByCategroyAndAlphabetRequest(){
			// Every request built this way sets the inherited paging count to 10000.
			count = 10000;
		}
	}

}

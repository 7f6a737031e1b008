/*
 * Requests an upload token for the home album and wraps the response's "items" object in a
 * TokenModel. The nested request class carries the file extension, the player id and the image
 * extensions as plain strings.
 */
package com.calsavex.funmily.task.album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetHomeAlbumTokenTask extends BaseTask<TokenModel> {

	public GetHomeAlbumTokenTask(Context context, BaseRequest request,
			OnTaskCompleteListener<TokenModel> mListener) {
		super(context, request, mListener);
	}

	@Override
	protected String getApiMethodName() {
		return "tokenHandler/getHomeAlbumToken";
	}

	@Override
	protected TokenModel praseJson(JSONObject jsonObject) throws Throwable {
		// optJSONObject gives null if "items" is missing or is not an object, and the TokenModel
		// constructor receives that null as is.
		JSONObject items = jsonObject.optJSONObject("items");
		TokenModel model = new TokenModel(items);
		return model;
	}

	@Override
	protected void init() {
		super.init();
		// needToast is set after super.init(), so it keeps this value.
		needToast = true;
	}
	
	public static final class GetHomeAlbumTokenRequest extends BaseRequest {
		
		public String fileExt;
		public String playerId;
		public String imageExts;
		
		public GetHomeAlbumTokenRequest(String fileExt, String playerId, String imageExts) {
			this.fileExt = fileExt;
			this.playerId = playerId;
			this.imageExts = imageExts;
		}
	}

}

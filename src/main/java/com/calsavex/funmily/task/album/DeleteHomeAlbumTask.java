/*
 * Sends a delete request for home-album entries, given by uids and playerId, and reports true as
 * its result without reading the response body.
 */
package com.calsavex.funmily.task.album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 删除家庭相册任务
 */
public class DeleteHomeAlbumTask extends BaseTask<Boolean> {

	public DeleteHomeAlbumTask(Context context,
			DeleteHomeAlbumRequest request,
			OnTaskCompleteListener<Boolean> mListener) {
		super(context, request, mListener);
	}

	@Override
	protected String getApiMethodName() {
		return "home/album/deleteHomeAlbum";
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// The result is true whenever parsing is reached; the response content is ignored.
		return true;
	}

	@Override
	protected void init() {
		this.needToast = true;
	}
	
	public static final class DeleteHomeAlbumRequest extends BaseRequest {
		
		public String playerId;
		public String uids;
		
		public DeleteHomeAlbumRequest(String uids, String playerId) {
			this.uids = uids;
			this.playerId = playerId;
		}
	}

}

/*
 * After a recording, sends its cover to the device whose address getRequesturl returns, and
 * reports true once any response is parsed. Unlike the neighbouring tasks, it extends the
 * library's AbsTask directly and accepts any AbsRequest. Its own UpdateVideoCoverRequest, however,
 * extends BaseRequest.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 录音之后,提交封面信息
 */
public class UpdateVideoCoverTask extends AbsTask<Boolean> {

	public UpdateVideoCoverTask(Context context, AbsRequest params) {
		super(context, params);
	}

	public UpdateVideoCoverTask(Context context, AbsRequest params,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, params, listener);
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		return true;
	}

	@Override
	protected String getRequesturl() {
		return Constants.getDeviceInfo().getAddress();
	}
	
	@Override
	protected String getApiMethodName() {
		return "family/command/updateVideoCover";
	}
	
	public static class UpdateVideoCoverRequest extends BaseRequest{
		public String playerId;
		public String cover;
		public String uid;
		
		public UpdateVideoCoverRequest(String playerId, String uid, String url){
			this.playerId = playerId;
			this.uid = uid;
			// The url argument is stored as cover. The argument order (playerId, uid, url) differs
			// from the field order.
			this.cover = url;
		}
	}

}

/*
 * Sends the same version-message request as GetLastVersionMsgTask, but takes its address from
 * NewUpdateManager.server and gates its response logging on NewUpdateManager.v. It uses the same
 * path and result type and parses the "items" object the same way. Its nested request class holds
 * the same three fields.
 */
package com.calsavex.checkupdate;

import android.content.Context;
import android.util.Log;

import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class NewGetLastVersionMsgTask extends
		AbsTask<GetLastVersionMsgResult> {

	private static final String TAG = "NewGetLastVersionMsg";

	public NewGetLastVersionMsgTask(Context context,
			NewGetLastVersionMsgRequest request,
			OnTaskCompleteListener<GetLastVersionMsgResult> listener) {
		super(context, request, listener);
	}

	public NewGetLastVersionMsgTask(Context context,
			NewGetLastVersionMsgRequest request) {
		super(context, request);
	}

	@Override
	protected GetLastVersionMsgResult praseJson(JSONObject jsonObject)
			throws Throwable {

		if (NewUpdateManager.v > 0) {
			Log.i(TAG, "GetLastVersionMsgTask:" + jsonObject.toString());
		}
		// optJSONObject returns null for a missing or non-object "items", and that null is passed
		// on as it is.
		return new GetLastVersionMsgResult(jsonObject.optJSONObject("items"));

	}

	@Override
	protected void init() {
		this.needHeader = false;
	}

	@Override
	protected String getRequesturl() {
		Log.e("nero", "GetLastVersionMsgTask:" + UpdateManager.server);
		// The address is read each time this is called, so a later change to
		// NewUpdateManager.server affects later requests.
		return NewUpdateManager.server;
	}

	@Override
	protected String getApiMethodName() {
		return "/version/getLastVersionMsg";
	}

	public final static class NewGetLastVersionMsgRequest extends AbsRequest {

		public NewGetLastVersionMsgRequest(int type, String playerId,
				String clientVersion) {
			this.type = type;
			this.playerId = playerId;
			this.clientVersion = clientVersion;

			// With NewUpdateManager.v positive all three fields are logged, otherwise only the
			// player id.
			if (NewUpdateManager.v > 0) {
				Log.i(TAG, "GetLastVersionMsgRequest:type=" + type


						+ "&playerId=" + playerId


						+ "&clientVersion=" + clientVersion);
			} else {

				Log.i(TAG, "NewGetLastVersionMsgRequest: playerId:" + playerId);

			}



		}

		public String clientVersion;
		public int type = 0;
		public String playerId;
	}
}

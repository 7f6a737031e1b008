/*
 * Asks the server for a pageable list of compositions tied to one device. It pairs a
 * LoadMoreRefreshTask with this endpoint path and with a request that carries the device id. No
 * praseJson override is given, so the response is parsed by LoadMoreRefreshTask.
 */
package com.calsavex.funmily.task.composition;

import android.content.Context;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.CompositionModel;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

public class GetCompositionListByDeviceIdTask extends LoadMoreRefreshTask<CompositionModel> {

	@Override
	protected void init() {
		// Sets the inherited needToast flag. Unlike ApplyMessageRoomTask, this override does not
		// call super.init() first.
		needToast = true;;
	}
	
	public GetCompositionListByDeviceIdTask(Context context,
			LoadMoreRequest request,
			OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(context, request, listener);
	}
	
	/**
	 * Binds the task to a LoadMoreRefreshable instead of a Context; the request and listener are
	 * handled the same way.
	 */
	public GetCompositionListByDeviceIdTask(LoadMoreRefreshable refreshable,
			LoadMoreRequest request,
			OnTaskCompleteListener<ArrayList<CompositionModel>> listener) {
		super(refreshable, request, listener);
	}
	
	@Override
	protected String getApiMethodName() {
		return "composition/compositionHandler/getCompositionListByDeviceId";
	}

	public final static class GetCompositionListByDeviceIdRequest extends LoadMoreRequest {
		public String deviceId;

		public GetCompositionListByDeviceIdRequest(String deviceId) {
			super();
			// Stored as given, with no null or empty check.
			this.deviceId = deviceId;
		}
		
	}
}

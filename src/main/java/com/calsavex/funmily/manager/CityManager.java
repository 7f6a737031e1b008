/*
 * Loads the province list for country code "CN" through GetCityTask and keeps it in a static
 * field. Later getProvinces calls then answer from memory without a new request. Results and
 * failures reach the caller through OnGetProvincesListener.
 */
package com.calsavex.funmily.manager;

import android.content.Context;

import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.ProvinceModel;
import com.calsavex.funmily.task.myMsgHandler.GetCityTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.List;

public final class CityManager {
	/**
	 * Null until a task completes with a listener attached; nothing in this class clears it once
	 * set.
	 */
	private static List<ProvinceModel> provinces = null;
	
	public static void getProvinces(Context context,OnGetProvincesListener listener){
		if (provinces != null) {
			if (listener != null) {
				listener.onGetProvinces(provinces);
			}
		}else {
			startGetCitysTask(context, listener);
		}
	}
	
	public static void startGetCitysTask(Context context,final OnGetProvincesListener listener){
		GetCityTask.GetCityRequest request = new GetCityTask.GetCityRequest(0, "CN");
		GetCityTask task = new GetCityTask(
				MApplication.getInstance(), request,
				new OnTaskCompleteListener<ArrayList<ProvinceModel>>() {

					@Override
					public void onTaskLoadMoreComplete(ArrayList<ProvinceModel> date) {
					}

					@Override
					public void onTaskFailed(String message, int reason) {
						if (listener != null) {
							listener.onGetProvincesFailed(message, reason);
						}
					}

					@Override
					public void onTaskComplete(ArrayList<ProvinceModel> date) {
						// The list is cached only inside the listener check. A task started with a
						// null listener therefore leaves provinces null, and the next getProvinces
						// call requests again.
						if (listener != null) {
							provinces = date;
							listener.onGetProvinces(date);
						}
					}

					@Override
					public void onTaskCancel() {
					}
				});
		if (listener != null) {
			task.needOnlyLast = true;
			task.needRestart = false;
		}
		task.start();
	}
	
	public interface OnGetProvincesListener{
		void onGetProvincesFailed(String message, int reason);
		void onGetProvinces(List<ProvinceModel> provinces);
	}
	
}

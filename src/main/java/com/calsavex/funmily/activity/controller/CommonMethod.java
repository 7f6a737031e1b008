/*
 * Asks the box for its status and turns a status of type 16 into a connection state on
 * BoxConnecetedStateController. The request is sent for the current device and prefixed with
 * routerAddr when one is known, and the state change is posted to the main thread.
 */
package com.calsavex.funmily.activity.controller;

import android.text.TextUtils;

import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.BoxStatus;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.BoxStatusTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;

import java.util.ArrayList;

public class CommonMethod {
	
	public static void getBoxStus(){
		UdpReceiveModel boxModel = Constants.getDeviceInfo();
		// Without device info there is no device id, so no request is sent.
		if(boxModel == null){
			return ;
		}
		BoxStatusTask.BoxStatusRequest request = new BoxStatusTask.BoxStatusRequest(boxModel.deviceId);
		BoxStatusTask task = new BoxStatusTask(MApplication.getInstance(), request, new OnTaskCompleteListener<ArrayList<BoxStatus>>() {

			@Override
			public void onTaskLoadMoreComplete(ArrayList<BoxStatus> obj) {
				
			}

			@Override
			public void onTaskComplete(ArrayList<BoxStatus> obj) {
				if(obj !=null && obj.size() > 0 ){
					for (int i = 0; i < obj.size(); i++) {
						BoxStatus status = obj.get(i);
						// For type 16, value 0 becomes 23 (the same code as the app-in-background
						// broadcast) and 1 becomes 18; other values and types are ignored.
						if(status.type == 16){
							switch(status.value){
							case 0:
								// Posted to the main thread, because the state change updates the
								// registered layouts.
								MainHandlerUtil.post(new Runnable() {
									
									@Override
									public void run() {
										BoxConnecetedStateController.getController().changeBoxConnectedState(23);
									}
								});
								break;
							case 1:
								MainHandlerUtil.post(new Runnable() {
									
									@Override
									public void run() {
										BoxConnecetedStateController.getController().changeBoxConnectedState(18);
									}
								});
								break;
							}
						}
					}
					
				}
			}

			@Override
			public void onTaskFailed(String error_msg, int taskId) {
				
			}

			@Override
			public void onTaskCancel() {
				
			}
		});
		if(!TextUtils.isEmpty(Constants.routerAddr)){
			// When a box address is known the task's relative url is prefixed with it; otherwise
			// the task's own url is used unchanged.
			task.url = Constants.routerAddr + task.url;
		}
		task.start();
	}
}

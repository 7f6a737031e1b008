/*
 * Builds HTTP base URLs for reaching the box and checks which box IP answers. The static helpers
 * take the address and port recorded in Constants.map_group for a device and otherwise fall back
 * to Constants.routerAddr. As a task listener, onTaskComplete picks the box's Wi-Fi IP when the
 * phone is on the same SSID and its other IP otherwise. validateIp then probes that address's test
 * URL and stores it in Constants.routerAddr once the probe returns true.
 */
package com.calsavex.funmily.activity.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.BoxIpModel;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.BoxTestTask;
import com.calsavex.funmily.util.WifiUtil;
import com.obtazo.library.listener.OnTaskCompleteListener;

public class BoxIpController implements OnTaskCompleteListener<BoxIpModel>{

	public static boolean enable = true;
	private long lastTime = 0;
	private int failCount = 0;
	private Activity activity;
	
	public BoxIpController(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Returns an empty string for an empty id, or when the id is not in map_group and routerAddr
	 * is empty.
	 */
	public static String getBoxRequestUrl(String deviceId){
		if(TextUtils.isEmpty(deviceId)){
			return "";
		}
		String url = "";
		if(Constants.map_group.containsKey(deviceId)){
			UdpReceiveModel model = Constants.map_group.get(deviceId);
			url = getAddress(model.address, model.port);
		}else if (!TextUtils.isEmpty(Constants.routerAddr)) {
			url = getAddress(Constants.routerAddr);
		}
		return url;
	}
	
	public static UdpReceiveModel getUdpModel(String deviceId){
		if(Constants.map_group.containsKey(deviceId)){
			return Constants.map_group.get(deviceId);
		}
		return null;
	}
	
	public static String getAddress(String addr,int p){
		if (addr.endsWith("/")) {
			addr = addr.substring(0, addr.length() - 1);
		}
		if(addr.startsWith("http")){
			return addr+":"+p+"/";
		}
		return "http://"+addr+":"+p+"/";
	}
	
	public static String getAddress(String addr){
		if(TextUtils.isEmpty(addr)){
			return "";
		}
		// host is the address without a trailing slash; str is "/" only when the address lacks
		// one, so the result ends in exactly one slash.
		String host = addr.endsWith("/") ? addr.substring(0, addr.length() - 1) : addr;
		String str = "";
		if (!addr.endsWith("/")) {
			str = "/";
		}
		if(addr.startsWith("http")){
			if (addr.contains(":")) {
				return addr + str;
			}
			return host+":"+Constants.Family_Port+"/";
		}
		if (addr.contains(":")) {
			return "http://"+addr+str;
		} else {
			return "http://"+host+":"+Constants.Family_Port+"/";
		}
	}

	public void getDeviceIp(){
	}

	@Override
	public void onTaskComplete(final BoxIpModel obj) {
		// The result is dropped if the activity is gone, since the SSID check needs it as a
		// context.
		if(activity == null || activity.isFinishing()){
			return;
		}
		String ip = ""; 		
		String ssid = obj.getWifiSSID();
		// Without an SSID the other IP is used if present; if no IP ends up chosen, nothing is
		// validated.
		if(!TextUtils.isEmpty(ssid)){
			if(ssid.equals(WifiUtil.getCurrentWifiName(activity))){
				// 与盒子处于同一 Wi-Fi 时使用其 Wi-Fi 地址
				ip = obj.getWifiIP();
			}else{
				ip = obj.getIp();
			}
		}else{
			if(!TextUtils.isEmpty(obj.getIp())){
				ip = obj.getIp();
			}
		}
		
		if(!TextUtils.isEmpty(ip)){
			validateIp(ip);	
		}
	}

	@Override
	public void onTaskFailed(String error_msg, int taskId) {
		
	}

	@Override
	public void onTaskCancel() {
		
	}

	@Override
	public void onTaskLoadMoreComplete(BoxIpModel obj) {
		
	}
	
	private void validateIp(final String addr){
		if(activity == null || activity.isFinishing()){
			return;
		}
		// Resets the failure count so each validation starts a fresh series of attempts.
		failCount = 0;
		String url = getAddress(addr)+"test";
		final BoxTestTask task = new BoxTestTask(activity,url,null,null);
		task.addListenerWithOutPost(new OnTaskCompleteListener<Boolean>() {

			@Override
			public void onTaskLoadMoreComplete(Boolean obj) {
				
			}

			@Override
			public void onTaskComplete(Boolean obj) {
				failCount = 0;
				// Only a true answer stores the address; false leaves routerAddr unchanged and is
				// not retried.
				if(obj){
					if(activity == null || activity.isFinishing()){
						return;
					}
					LogUtil.e("validateIp", addr+" is success");
					Constants.routerAddr = addr;
				}
			}

			@Override
			public void onTaskFailed(String error_msg, int taskId) {
				failCount++;
				// The same task is restarted while failures stay below 5, giving the first attempt
				// plus at most 4 retries. Each restart is followed by a 2-second sleep on the
				// callback's thread. The fifth failure resets the count and stops.
				if(failCount < 5){
					if(activity == null || activity.isFinishing()){
						return;
					}
					LogUtil.e("validateIp", addr+" is failed");
					task.start();
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					failCount = 0;
				}
			}
			
			@Override
			public void onTaskCancel() {
				
			}
		});
		task.start();
	}
}

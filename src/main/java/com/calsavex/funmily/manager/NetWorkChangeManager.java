/*
 * Tracks network connectivity for the app and tells registered listeners about changes. The
 * singleton registers a connectivity broadcast receiver on the application when it is first
 * created. Each broadcast updates the static connection flag and calls notfiyState, which posts
 * one shared runnable 800 ms later on the main handler. That runnable clears the stored addresses
 * in Constants and passes the flag to every listener, keyed by string so a caller can replace or
 * remove its own entry.
 */
package com.calsavex.funmily.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.util.MainHandlerUtil;

import java.util.concurrent.ConcurrentHashMap;

public class NetWorkChangeManager {
	private static NetWorkChangeManager mNetWorkChange;
	private static WfiStateChangeReceiver wifiStateChangeReceiver;
	/**
	 * Putting an existing key replaces the older listener; ConcurrentHashMap lets the runnable
	 * iterate while entries are added or removed.
	 */
	private static ConcurrentHashMap<String, NetWorkChangeListener> listeners = new ConcurrentHashMap<String, NetWorkChangeManager.NetWorkChangeListener>();
	private static boolean connection = false;

	public static synchronized NetWorkChangeManager getInstance() {
		if (mNetWorkChange == null) {
			mNetWorkChange = new NetWorkChangeManager();
			registerWifiStateChangeListener();
		}
		return mNetWorkChange;
	}

	/**
	 * Only losing the connection, or having no active network, triggers a notification here;
	 * finding a connection just sets the flag.
	 */
	private void checkConnectionOnDemand() {
		ConnectivityManager connect = (ConnectivityManager) MApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connect.getActiveNetworkInfo();
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			if(connection){
				return;
			}
			connection = true;
		} else {
			connection = false;
			notfiyState();
		}
	}

	public void setListener(String key, NetWorkChangeListener listener) {
		if (listener != null) {
			listeners.put(key, listener);
			checkConnectionOnDemand();
		}
	}

	public void removeListener(String key) {
		listeners.remove(key);
	}
	static Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			Constants.clearAddress();
			if (listeners != null && listeners.size() > 0) {
				for (String key : listeners.keySet()) {
					listeners.get(key).onNetWorkChange(connection);
				}
			}
		}
	};
	public static void registerWifiStateChangeListener() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		wifiStateChangeReceiver = new WfiStateChangeReceiver();
		MApplication.getInstance().registerReceiver(wifiStateChangeReceiver,
				filter);
	}

	static class WfiStateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (listeners != null) {
				 connection = HttpManger.isNetworkAvailable();
				 notfiyState();
			}
		}

	}
	/**
	 * Unregisters the receiver and clears listeners, but the singleton stays, so a later
	 * getInstance call does not register a receiver again.
	 */
	public void destory() {
		if (wifiStateChangeReceiver != null) {
			MApplication.getInstance().unregisterReceiver(wifiStateChangeReceiver);
			wifiStateChangeReceiver = null;
		}
		listeners.clear();
	}
	public interface NetWorkChangeListener {
		void onNetWorkChange(boolean connection);
	}
	/**
	 * Removing the pending runnable first collapses a burst of calls within 800 ms into one
	 * notification carrying the latest flag.
	 */
	public static void notfiyState(){
		MainHandlerUtil.removeCallbacks(runnable);
		MainHandlerUtil.postDelayed(runnable, 800);
	}
}

/*
 * Keeps one app-wide box state and sends it to registered BoxStateLayout views and listeners. The
 * state comes from two sources: local broadcasts about the box going offline or online or its app
 * changing between background and foreground, and network changes from NetWorkChangeManager once
 * init has run. Both sources write the same curState through changeBoxState, so the latest event
 * from either one wins. The constructor registers the receiver when the singleton is first built,
 * and destory unregisters it.
 */
package com.calsavex.funmily.activity.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.calsavex.funmily.view.BoxStateLayout;

import java.util.Vector;

public class BoxNetStateController implements NetWorkChangeManager.NetWorkChangeListener {
	
	public static final String TAG = BoxNetStateController.class.getSimpleName();
	
	public int curState = -1 ;
	/**
	 * Starts true, so the first report of a live network changes nothing; only a loss is shown
	 * first.
	 */
	public boolean hasNetwork = true;
	public boolean hasDeviceInfo = false;
	/**
	 * Set by the receiver before the offline or online state is pushed.
	 */
	public boolean isBoxOffline = false;
	private static BoxNetStateController controller = null;
	private Vector<BoxStateLayout> layoutList;
	private Vector<StateChangedListener> listeners;
	/**
	 * Static so that destory, a static method, can reach it.
	 */
	static BoxStatusReceiver receiver ;
	
	private BoxNetStateController(){
		super();
		MApplication app = MApplication.getInstance();
		layoutList = new Vector<BoxStateLayout>(2, 2);
		listeners = new Vector<BoxNetStateController.StateChangedListener>(2, 2);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_OFFLINE");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_ONLINE");
		filter.addAction("com.calsavex.funmily.ACTION_ON_DISCONNECT");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_APP_Foreground");
		
		receiver = new BoxStatusReceiver();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}
	
	public static BoxNetStateController getController() {
		if (controller == null) {
			// The second null check inside the lock stops two threads from each building a
			// controller.
			synchronized (BoxNetStateController.class) {
				if (controller == null) {
					controller = new BoxNetStateController();
				}
			}
		}
		return controller;
	}

	/**
	 * Creating the controller registers the broadcast receiver, so calling this early avoids
	 * missing broadcasts. The controller is also told of the network coming and going.
	 */
	public static void init(){
		NetWorkChangeManager.getInstance().setListener(TAG, getController());
	}

	/** A lost connection shows the no-network bar; its return hides the bars. */
	@Override
	public void onNetWorkChange(boolean connection) {
		// Only real changes pass, e.g. with hasNetwork true a false report shows STATE_NO_NET, and
		// a second false report is ignored.
		if (hasNetwork != connection) {
			hasNetwork = connection;
			changeBoxState(connection ? BoxStateLayout.STATE_NET_CONNECT : BoxStateLayout.STATE_NO_NET);
		}
	}
	
	public void regist(BoxStateLayout layout){
		layoutList.addElement(layout);
		// The new layout gets the stored state, and change also notifies every listener again with
		// that same state.
		if(curState != -1){
			change(layout, curState);
		}
	}
	
	public void unregist(BoxStateLayout layout){
		layoutList.removeElement(layout);
	}
	
	/**
	 * Only the receiver is unregistered, and any exception from this is swallowed. The singleton
	 * stays alive, so a later getController does not register it again.
	 */
	public static void destory(Context context){
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		} catch (Exception e) {
			
		}
	}
	
	public void setStateChangedListener(StateChangedListener listener){
		listeners.addElement(listener);
	}
	public void removeListener(StateChangedListener listener){
		listeners.removeElement(listener);
	}
	
	public interface StateChangedListener{
		void onStateChanged(int state);
	}
	
	public void changeBoxState(int state){
		
		// Network and box events share curState, so e.g. STATE_NO_NET followed by a box-online
		// broadcast is replaced by STATE_ONLINE.
		if(curState == state){
			Log.e(TAG, "changeBoxState: curState == state   "+curState);
			return ;
		}
		
		curState = state;
		for (int i = 0; i < layoutList.size(); i++) {
			// Each registered layout shows the new state; listeners are notified once below.
			layoutList.get(i).show(state);
		}
		updateStateChange(state);
	}
	
	private void change(BoxStateLayout layout, int state) {
		Log.e(TAG, "change: ---> state:"+state);
		layout.show(state);
		updateStateChange(state);
	}
	
	private void updateStateChange(int state){
		Log.e(TAG, "updateStateChange: state-->"+state);
		if(listeners != null){
			for (int i = 0; i < listeners.size(); i++) {
				Log.e(TAG, "updateStateChange: i --> "+i);
				listeners.get(i).onStateChanged(state);
			}
		}
	}

	final class BoxStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(BoxStatusReceiver.class.getSimpleName(), "intent==>"+intent.getAction());
			if ("com.calsavex.funmily.ACTION_ON_DISCONNECT".equals(intent.getAction())) {
				// 断开连接时不改变状态
			}else if ("com.calsavex.funmily.ACTION_ON_BOX_OFFLINE".equals(intent.getAction())) {
				// The flag is updated before changeBoxState, so listeners that read isBoxOffline
				// during the callback see the new value.
				isBoxOffline = true;
				changeBoxState(BoxStateLayout.STATE_OFFLINE);
            }else if ("com.calsavex.funmily.ACTION_ON_BOX_ONLINE".equals(intent.getAction())) {
            	isBoxOffline = false;
                changeBoxState(BoxStateLayout.STATE_ONLINE);
            }else if("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND".equals(intent.getAction())){
            	// Background and foreground change only the shown state and leave isBoxOffline
            	// unchanged.
            	changeBoxState(BoxStateLayout.STATE_BACKGROUND);
            }else if("com.calsavex.funmily.ACTION_ON_BOX_APP_Foreground".equals(intent.getAction())){
            	changeBoxState(BoxStateLayout.STATE_FORE_GROUND);
            }
		}
		
	}
}

/*
 * Keeps one app-wide box connection state and spreads it to registered layouts and listeners. A
 * local-broadcast receiver, registered when the singleton is first built, maps each box action to
 * a code: not connected is 19, connected and app foreground are 18, searching is 22, app
 * background is 23. changeBoxConnectedState drops repeats, stores the code and pushes it to every
 * layout, then to every listener. A layout registered after a state is known gets that state at
 * once.
 */
package com.calsavex.funmily.activity.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.view.BoxConnectedStateLayout;

import java.util.Vector;

public class  BoxConnecetedStateController {
	
	public static final String TAG = BoxConnecetedStateController.class.getSimpleName();

	private static BoxConnecetedStateController controller = null;
	/**
	 * Static and set in the constructor, so the receiver is created and registered only when the
	 * singleton is built.
	 */
	static BoxConnectedStatusReceiver receiver ;
	/**
	 * Static; -1 means no state has arrived yet, which regist uses to decide whether to push a
	 * state to a new layout.
	 */
	public static int curConnectedState = -1;
	private Vector<BoxConnectedStateLayout> layoutList;
	private Vector<StateChangedListener> listeners;
	
	private BoxConnecetedStateController(){
		super();
		MApplication app = MApplication.getInstance();
		layoutList = new Vector<BoxConnectedStateLayout>(2, 2);
		listeners = new Vector<BoxConnecetedStateController.StateChangedListener>(2, 2);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_NOT_CONNECTED");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_CONNECTED");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_APP_Foreground");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_SEARCHING");
		receiver = new BoxConnectedStatusReceiver();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}
	
	public static BoxConnecetedStateController getController() {
		if (controller == null) {
			// The lock is taken on the receiver's class rather than this class; a second null
			// check inside stops two threads from each building a controller.
			synchronized (BoxConnectedStatusReceiver.class) {
				if (controller == null) {
					controller = new BoxConnecetedStateController();
				}
			}
		}
		return controller;
	}
	
	/**
	 * 改变服务器连接状的显示
	 * @param state 连接状态   19 -未连接,  18 - 连接
	 */
	public void changeBoxConnectedState(int state){
		// Same-state calls return early, e.g. two CONNECTED broadcasts in a row give 18 then 18,
		// and only the first reaches layouts and listeners.
		if(curConnectedState == state){
			Log.e(TAG, "changeBoxConnectedState: curConnectedState == state   "+curConnectedState);
			return ;
		}
		curConnectedState = state;
		for (int i = 0; i < layoutList.size(); i++) {
			// Each layout shows the state; listeners are notified once below, whatever the layout count.
			layoutList.get(i).show(state);
		}
		updateStateChange(state);
	}
		
	public void setConnectedBoxName(String deviceName){
		for (int i = 0; i < layoutList.size(); i++) {
			BoxConnectedStateLayout layout = layoutList.get(i);
		}
	}
	
	public void regist(BoxConnectedStateLayout layout){
		layoutList.addElement(layout);
		// The new layout gets the stored state, and change also notifies all listeners again, so
		// registering a layout re-sends the current state to every listener.
		if(curConnectedState != -1){
			change(layout, curConnectedState);
		}
	}
	
	public void unregist(BoxConnectedStateLayout layout){
		layoutList.removeElement(layout);
	}
	
	public void setStateChangedListener(StateChangedListener listener){
		listeners.addElement(listener);
	}
	public void removeListener(StateChangedListener listener){
		listeners.removeElement(listener);
	}
	

	private void change(BoxConnectedStateLayout layout, int state) {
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
	
	public interface StateChangedListener{
		void onStateChanged(int state);
	}
	
	/**
	 * An inner, non-static class, so each action is applied to the outer controller instance.
	 */
	final class BoxConnectedStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.calsavex.funmily.ACTION_ON_BOX_NOT_CONNECTED".equals(intent.getAction())) {
                changeBoxConnectedState(19);
            }else if ("com.calsavex.funmily.ACTION_ON_BOX_CONNECTED".equals(intent.getAction())) {
                String deviceName = intent.getStringExtra("deviceName");
                // The name is handed over before the state change, so layouts have it by the time
                // they show the connected state.
                setConnectedBoxName(deviceName);
                changeBoxConnectedState(18);
            } else if ("com.calsavex.funmily.ACTION_ON_BOX_SEARCHING".equals(intent.getAction())) {
                changeBoxConnectedState(22);
            } else if("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND".equals(intent.getAction())){
            	changeBoxConnectedState(23);
            }else if("com.calsavex.funmily.ACTION_ON_BOX_APP_Foreground".equals(intent.getAction())){
            	// Foreground uses the same code as connected, so after a CONNECTED broadcast the
            	// dedupe check ignores it.
            	changeBoxConnectedState(18);
            }
		}
	}
}

/*
 * Inflates a small banner view that shows a "box not connected" panel, a "searching for box"
 * panel, or neither, chosen by the state code given to show(). The view registers itself with
 * BoxConnecetedStateController when attached to a window and unregisters when detached, so it is
 * registered only while on screen. Tapping the not-connected panel opens RemoteNoDeviceActivity.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.remotecontrol.RemoteNoDeviceActivity;

public class BoxConnectedStateLayout extends LinearLayout implements View.OnClickListener{
	
	private Context context;
	
	private RelativeLayout lay_box_not_connected;
	private LinearLayout lay_box_searching;
	
	private View rootView;
	
	/**盒子未连接状态*/
	public static final int STATE_BOX_NOT_CONNECTED = 19;
	/**连接上盒子*/
	public static final int STATE_BOX_CONNECTED	= 18;
	/***搜索盒子中*/
	public static final int STATE_SEARCHING_BOX = 22;
	
	/**盒子APP在后台**/
	public static final int STATE_BOX_APP_BACKGROUND = 23;
	
	public BoxConnectedStateLayout(Context context) {
		this(context,null);
	}
	
	public BoxConnectedStateLayout(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**
	 * initView has to run before initListener, because the listener is set on a panel that only
	 * exists once the layout is inflated.
	 */
	public BoxConnectedStateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView();
		initListener();
	}

	private void initView() {
		// With attachToRoot set to true, inflate returns this layout itself, so rootView is this
		// view and the panels are its descendants.
		rootView = LayoutInflater.from(context).inflate(R.layout.layout_box_connected_state, this,true);
		lay_box_not_connected = (RelativeLayout) rootView.findViewById(R.id.lay_box_not_connected);
		lay_box_searching = (LinearLayout) rootView.findViewById(R.id.lay_box_searching);
	}

	private void initListener(){
		lay_box_not_connected.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lay_box_not_connected:
			jumpActivity(RemoteNoDeviceActivity.class);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 显示相关的状态
	 * 
	 * @param state
	 *            盒子的状态
	 */
	public void show(int state) {
		// States 18 and 23 hide both panels, 19 shows only the not-connected panel, and 22 shows
		// only the searching panel. Any other code leaves the current visibility unchanged.
		switch (state) {
		case STATE_BOX_CONNECTED:
		case STATE_BOX_APP_BACKGROUND:
			lay_box_searching.setVisibility(View.GONE);
			lay_box_not_connected.setVisibility(View.GONE);
			break;
		case STATE_BOX_NOT_CONNECTED:
			lay_box_searching.setVisibility(View.GONE);
			lay_box_not_connected.setVisibility(View.VISIBLE);
			break;
		case STATE_SEARCHING_BOX:
			lay_box_not_connected.setVisibility(View.GONE);
			lay_box_searching.setVisibility(View.VISIBLE);
			break;
		}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This registration is paired with unregist in onDetachedFromWindow.
		BoxConnecetedStateController.getController().regist(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BoxConnecetedStateController.getController().unregist(this);
	}
	
	private void jumpActivity(Class cls) {
		Intent intent = new Intent();
		intent.setClass(context, cls);// 要跳转的页面
		context.startActivity(intent);
	}
}

/*
 * Shows at most one of five status banners for the remote box: logged in, not logged in, app in
 * background (closed), offline, and no network. The choice comes from the state code passed to
 * show(). The view registers with BoxNetStateController while attached to a window and unregisters
 * on detach. Each banner's click leads somewhere different: a logout screen, a QR scan for a
 * result, a no-network screen, a return to the main screen through ActivityMgr, or a dialog that
 * starts the box app with OpenBoxProgramTask. When that task succeeds, the view reports
 * STATE_FORE_GROUND back to the controller.
 */
package com.calsavex.funmily.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.LogoutBoxActivity;
import com.calsavex.funmily.activity.NoNetworkActivity;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.activity.controller.BoxNetStateController;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.calsavex.funmily.util.zxing.CaptureActivity;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

/**
 * 显示盒子当前的状态
 * 
 */
public class BoxStateLayout extends LinearLayout implements View.OnClickListener {
	private Context context;
	/**已登录自己的盒子*/
	private LinearLayout lay_logined_box;
	/**未登录自己的盒子*/
	private LinearLayout lay_unlogin_box;
	/**盒子应用在后台（关闭）*/
	private LinearLayout layout_box_background;
	/**盒子应用不在线*/
	private LinearLayout lay_box_offline;
	/**网络有问题*/
	private LinearLayout lay_no_network;
	
	private View rootView;
	
	/**
	 * 试图容器中只有一个，只出现处理网络层面问题的界面;状态分别为<br>
	 * 没有网络，<br>
	 * 盒子端应用不在线（目前有可能是盒子应用未启动，或者盒子不在线）<br>
	 * 连接上指定的盒子（登录上了）<br>
	 * 试图容器中未显示任何布局<br>
	 */
	/**没有网络*/
	public static final int STATE_NO_NET = 11;
	/**盒子应用不在线**/
	public static final int STATE_OFFLINE = 12;
	/**连接上指定的盒子*/
	public static final int STATE_ONLINE = 14;
	/**未指定的盒子*/
	public static final int STATE_UNDEVICE = 15;
	/**盒子应用在后台*/
	public static final int STATE_BACKGROUND = 16;
	/**未知状态*/
	public static final int STATE_UNKNOW = 10;
	/**盒子应用已在前台**/
	public static final int STATE_FORE_GROUND = 17;
	/**网络已连接**/
	public static final int STATE_NET_CONNECT = 9;
	
	
	public BoxStateLayout(Context context) {
		this(context,null);
	}
	
	public BoxStateLayout(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**
	 * The context is kept so that jumpActivity and the scan branch of onClick can start activities
	 * from it.
	 */
	public BoxStateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView();
		initListener();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This registration is paired with unregist in onDetachedFromWindow, so the view is
		// registered only while it is attached.
		BoxNetStateController.getController().regist(this);
	}
	
	private void initView() {
		rootView = LayoutInflater.from(context).inflate(R.layout.layout_boxnetstate, this,true);
		lay_logined_box = (LinearLayout) rootView.findViewById(R.id.lay_logined_box);
		lay_box_offline = (LinearLayout) rootView.findViewById(R.id.lay_box_offline);
		lay_no_network = (LinearLayout) rootView.findViewById(R.id.lay_no_network);
		lay_unlogin_box = (LinearLayout) rootView.findViewById(R.id.lay_unlogin_box);
		
		// The field name differs from its view id: it is bound to R.id.lay_box_closed, and that is
		// the id onClick matches to open the start-app dialog.
		layout_box_background =(LinearLayout) rootView.findViewById(R.id.lay_box_closed);
	}
	
	private void initListener() {
		lay_logined_box.setOnClickListener(this);
		lay_box_offline.setOnClickListener(this);
		lay_no_network.setOnClickListener(this);
		lay_unlogin_box.setOnClickListener(this);
		
		layout_box_background.setOnClickListener(this);
	}

	
	/**
	 * 显示相关的状态
	 * 
	 * @param state
	 */
	public void show(int state) {
		// Online, foreground and net-connected (14, 17, 9) hide every banner. 12, 11, 16 and 15
		// each show exactly one banner. lay_logined_box is set to GONE in every case here.
		// STATE_UNKNOW (10) and any other code fall through and leave visibility as it was.
		switch (state) {
		case STATE_ONLINE:
		case STATE_FORE_GROUND:
		case  STATE_NET_CONNECT:
			lay_logined_box.setVisibility(View.GONE);
			lay_box_offline.setVisibility(View.GONE);
			lay_no_network.setVisibility(View.GONE);
			lay_unlogin_box.setVisibility(View.GONE);
			layout_box_background.setVisibility(View.GONE);
			break;
		case STATE_OFFLINE:
			lay_logined_box.setVisibility(View.GONE);
			lay_box_offline.setVisibility(View.VISIBLE);
			lay_no_network.setVisibility(View.GONE);
			lay_unlogin_box.setVisibility(View.GONE);
			layout_box_background.setVisibility(View.GONE);
			break;
		case STATE_NO_NET:
			lay_logined_box.setVisibility(View.GONE);
			lay_box_offline.setVisibility(View.GONE);
			lay_no_network.setVisibility(View.VISIBLE);
			lay_unlogin_box.setVisibility(View.GONE);
			layout_box_background.setVisibility(View.GONE);
			break;
		case STATE_BACKGROUND:
			lay_logined_box.setVisibility(View.GONE);
			lay_box_offline.setVisibility(View.GONE);
			lay_no_network.setVisibility(View.GONE);
			lay_unlogin_box.setVisibility(View.GONE);
			layout_box_background.setVisibility(View.VISIBLE);
			break;
		case STATE_UNDEVICE:
			lay_logined_box.setVisibility(View.GONE);
			lay_box_offline.setVisibility(View.GONE);
			lay_no_network.setVisibility(View.GONE);
			layout_box_background.setVisibility(View.GONE);
			lay_unlogin_box.setVisibility(View.VISIBLE);
			break;
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BoxNetStateController.getController().unregist(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lay_logined_box:
			jumpActivity(LogoutBoxActivity.class);
			break;
		case R.id.lay_unlogin_box:
			// Scanning only starts when the view's context is an Activity, because
			// startActivityForResult is needed. The scan result goes back to that activity's
			// onActivityResult under SCAN_CODE_REQUEST, not to this view. With any other context
			// the tap does nothing.
			if(context instanceof Activity){
				Intent intent = new Intent(context, CaptureActivity.class);
				((Activity)context).startActivityForResult(intent, Constants.SCAN_CODE_REQUEST);
			}
			break;
		case R.id.lay_no_network:
			jumpActivity(NoNetworkActivity.class);
			break;
		case R.id.lay_box_offline:
			ActivityMgr.getInstance().finishActivitiesToMain();
			break;
		case R.id.lay_box_closed:
			showOpenDialog();
			break;
		}
	}
	
	private void showOpenDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("提示");
		builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");

		builder.setPositiveButton("开启",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The device id is read when "开启" is pressed, not when the dialog is
						// built, so it reflects the device selected at that moment.
						OpenBoxProgramTask.OpenBoxProgramRequest request = new OpenBoxProgramTask.OpenBoxProgramRequest(Constants.getDeviceInfo().deviceId);
						OpenBoxProgramTask task = new OpenBoxProgramTask(getContext(), request, new OnTaskCompleteListener<Boolean>() {

							@Override
							public void onTaskComplete(Boolean data) {
								ToastUtil.showOkToast("已开启应用");
								// Pushing STATE_FORE_GROUND through the controller is what hides
								// the closed banner, because show() treats 17 like online. Cancel
								// and failure callbacks are empty, so on failure the banner stays
								// as it is.
								BoxNetStateController.getController().changeBoxState(STATE_FORE_GROUND);
							}

							@Override
							public void onTaskCancel() {
							}

							@Override
							public void onTaskFailed(String errorMessage,int errorCode) {
							}

							@Override
							public void onTaskLoadMoreComplete(Boolean data) {
							}
						});
						// If BoxIpController has a request URL for this device, it is put in front
						// of whatever task.url already holds. If that URL is empty, task.url is
						// left unchanged.
						String boxRequestUrl = BoxIpController.getBoxRequestUrl(Constants.getDeviceInfo().deviceId);
						if(!TextUtils.isEmpty(boxRequestUrl)){
							task.url = boxRequestUrl + task.url;
						}
						// start() runs only after the URL prefix step, so the request uses the
						// final address.
						task.start();
					}
				});
		// A null listener on the negative button means "取消" just dismisses the dialog.
		builder.setNegativeButton("取消",null);
		builder.show();
	}

	private void jumpActivity(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(context, cls);// 要跳转的页面
		context.startActivity(intent);
	}
}

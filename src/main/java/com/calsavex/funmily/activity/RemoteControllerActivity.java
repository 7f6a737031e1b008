/*
 * Drives a full-screen remote control for the currently connected box: camera, live broadcast,
 * next song, original/accompaniment, pause/resume, replay and volume. On creation it plays an
 * opening animation on RemoteControllerRootView, registers a local broadcast receiver and a
 * box-list listener, then initData reads the current device and, if there is one, fetches the box
 * status and the current song; their results set the buttons' selected state and text. Taps pass
 * BoxStatusUtils.checkBoxStatus, then any confirmation dialog, and are sent through
 * BoxCommandManger or SongCommandManger. Broadcasts update the same views, and a Timer spins the
 * circular progress while IsSongPause is false. Back starts the closing animation, and when it
 * ends the activity finishes and releases the timer, receiver and listeners.
 */
package com.calsavex.funmily.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.BoxCommandManger;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.calsavex.funmily.manager.SongCommandManger;
import com.calsavex.funmily.manager.VideoPlayBackManager;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.BoxCommandBodyForOperateType;
import com.calsavex.funmily.model.box.BoxCommandBodyForVolume;
import com.calsavex.funmily.model.box.BoxStatus;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.box.VodList;
import com.calsavex.funmily.service.BoxConnActions;
import com.calsavex.funmily.task.box.BoxStatusTask;
import com.calsavex.funmily.task.box.CurrentVodTask;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.calsavex.funmily.view.CircleSeekBar;
import com.calsavex.funmily.view.RemoteControllerRootView;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements three listeners: the SeekBar callbacks send the volume when a drag ends,
 * OnCloseDoneListener finishes the activity after the closing animation, and
 * OnBoxListChangeListener re-reads the device when the connected box changes.
 */
public class RemoteControllerActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,RemoteControllerRootView.OnCloseDoneListener,RemoteContorlHelper.OnBoxListChangeListener{
	private TextView tv_camera_status,tv_live_status,tv_next_song,txtTitle,tv_orignal_banzou,current_play_song,tv_pause_stop,tv_repeat;
	private RemoteControllerRootView root;
	private SeekBar seekbar_volumn;
	private LinearLayout layout_live_status,layout_camera_status;
	private View layout_volum_server,layout_volum_local;
	private ImageView btn_title_left,iv_current_play,yinfu;
	/**
	 * Only one timer exists at a time, because startTimeTask cancels the previous one before it
	 * schedules a new one.
	 */
	private Timer mTimer;//计时器
	/**
	 * Position of the circular progress; it grows by 0.4 on each timer tick and wraps back to 0
	 * once it passes 100.
	 */
	private float progress = 0;
	/**
	 * Set to false only in this class; while it is false the status texts are written, and while
	 * it is true the click toasts are shown instead.
	 */
	private boolean IsLocalNotConn;//相互不通，false
	
	/**
	 * The background of iv_current_play, started and stopped to match the play or pause state.
	 */
	protected AnimationDrawable topIconDrawable;
	private LocalBroadcastManager localBroadcastManager;
	private CircleSeekBar mCircle_seekbar;
	private RemoteBrocatCastReceiver brocatCastReceiver;

	private String deviceId,mDeviceName;
	/**
	 * Read once when the activity object is built and passed unchanged with every song and box
	 * command.
	 */
	private User mUser = Constants.getUser();

	/**
	 * Set from the status reply and from the pause, resume and restart broadcasts; while it is
	 * true, timer ticks leave the circular progress where it is.
	 */
	private boolean IsSongPause;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i("nero", "onCreate");
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control_layout);
		overridePendingTransition(0, 0);//关闭activity切换动画
		initView();
		onNewIntent(getIntent());
		// The caller supplies the point and size the opening animation starts from; a missing
		// extra falls back to 0, and 300 is passed on as the fourth argument.
		int centerX = getIntent().getIntExtra("center_x", 0);
		int centerY = getIntent().getIntExtra("center_y", 0);
		int statusBarHeight = getIntent().getIntExtra("radius", 0);
		root.open(centerX, centerY, statusBarHeight, 300);

		brocatCastReceiver = new RemoteBrocatCastReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered before initData runs, so box events sent while the first requests are still
		// in flight reach the receiver.
		localBroadcastManager.registerReceiver(brocatCastReceiver,BoxConnActions.addBoxConnAction());
		RemoteContorlHelper.getInstance().addOnBoxListChangeListener(this);
		initData();
	}

	/**
	 * Takes the device from Constants, not from any parameter; a null device or an empty id shows
	 * the default title and stops without asking the box for anything.
	 */
	private void initData() {
		UdpReceiveModel curConnDevice = Constants.getDeviceInfo();
		deviceId = curConnDevice==null?null:curConnDevice.deviceId;
		if(TextUtils.isEmpty(deviceId)) {
			txtTitle.setText("演唱汇K歌");
			return;
		}
		mDeviceName = curConnDevice.deviceName;
		txtTitle.setText(mDeviceName);
		checkIsInteraction();
	}


	private void initView() {
		yinfu = (ImageView) this.findViewById(R.id.iv_yinfu);
		iv_current_play = (ImageView) this.findViewById(R.id.iv_current_play);
		// The cast requires the iv_current_play background in the layout to be an
		// AnimationDrawable.
		topIconDrawable = (AnimationDrawable)iv_current_play.getBackground();
		mCircle_seekbar = (CircleSeekBar) findViewById(R.id.circle_seekbar);
		layout_live_status = (LinearLayout) this.findViewById(R.id.layout_live_status);
		layout_camera_status = (LinearLayout) this.findViewById(R.id.layout_camera_status);
		// Makes the circular seek bar a square half the screen width wide; the cast assumes its
		// parent is a RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCircle_seekbar.getLayoutParams();
		layoutParams.width = DipUtil.getScreenWidth()/2;
		layoutParams.height = layoutParams.width;
		mCircle_seekbar.requestLayout();
		((ImageView)findViewById(R.id.btn_title_right)).setImageResource(R.drawable.nav_playlist_white);
		findViewById(R.id.titleLay).setBackgroundDrawable(null);
		current_play_song = (TextView) this.findViewById(R.id.current_play_song);
		btn_title_left = (ImageView) this.findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.nav_shouqi);
		txtTitle = (TextView) this.findViewById(R.id.txtTitle);
		txtTitle.setTextColor(0xffffffff);

		root = (RemoteControllerRootView) this.findViewById(R.id.root);
		root.setOnCloseDoneListener(this);
		layout_volum_server = this.findViewById(R.id.layout_volum_server);
		layout_volum_local = this.findViewById(R.id.layout_volum_local);

		tv_camera_status = (TextView) this.findViewById(R.id.tv_camera_status);
		tv_camera_status.setOnClickListener(this);

		tv_live_status = (TextView) this.findViewById(R.id.tv_live_status);
		tv_live_status.setOnClickListener(this);
		
		tv_next_song = (TextView) this.findViewById(R.id.tv_next_song);
		tv_next_song.setOnClickListener(this);
		
		tv_orignal_banzou = (TextView) this.findViewById(R.id.tv_orignal_banzou);
		tv_orignal_banzou.setOnClickListener(this);
		tv_pause_stop = (TextView) this.findViewById(R.id.tv_pause_stop);
		tv_pause_stop.setOnClickListener(this);
		
		tv_repeat = (TextView) this.findViewById(R.id.tv_repeat);
		tv_repeat.setOnClickListener(this);
		
		seekbar_volumn = (SeekBar) this.findViewById(R.id.seekbar_volumn);
		seekbar_volumn.setOnSeekBarChangeListener(this);

	}

	@Override
	protected void onNewIntent(Intent intent){
		LogUtil.i("nero", "onNewIntent");
	     super.onNewIntent(intent);
	}
	private void checkIsInteraction(){
		// Assumes the box and server can reach each other, shows the local volume layout instead
		// of the server one, then asks for the box status and then the current song.
		IsLocalNotConn = false;//Box与Server交互正常
		layout_volum_server.setVisibility(View.GONE);
		layout_volum_local.setVisibility(View.VISIBLE);
		getBoxStatus();
		getCurrentVod();
	}

	private void getCurrentVod(){
			// An empty base URL means the box address is unknown, and then no request is made.
			String mUrl = BoxIpController.getBoxRequestUrl(deviceId);
			if(!TextUtils.isEmpty(mUrl)){
				startCurrentVodTask(mUrl);
			}
		}

	public void startCurrentVodTask(String baseIp){
		// Skips the song request while the connection controller is in state 23, the state that a
		// type-16 status with value 0 sets.
		if(BoxConnecetedStateController.getController().curConnectedState == 23){
				return;
			}
		CurrentVodTask.CurrentVodRequest currentVodRequest = new CurrentVodTask.CurrentVodRequest(deviceId);
		CurrentVodTask mTask = new CurrentVodTask(this,currentVodRequest,new OnTaskCompleteListener<VodList>() {
	        @Override
	        public void onTaskComplete(VodList response) {
				// A non-empty song name shows the title between dashes and restarts the progress
				// timer; an empty name hides the song views and stops the icon animation.
				if(!TextUtils.isEmpty(response.songName)) {
					current_play_song.setVisibility(View.VISIBLE);
					iv_current_play.setVisibility(View.VISIBLE);
					current_play_song.setText("---- " + response.songName + " ----");
					startTimeTask();
				} else {
					current_play_song.setVisibility(View.GONE);
					iv_current_play.setVisibility(View.GONE);
					topIconDrawable.stop();
				}
	        }
	        @Override
	        public void onTaskCancel() {

	        }
	        @Override
	        public void onTaskLoadMoreComplete(VodList response) {

	        }
	        @Override
	        public void onTaskFailed(String errorMsg, int errorCode) {

	        }
	    });
		// The task's own url is a relative path, so it is prefixed with the box base URL when
		// there is one.
		if(!TextUtils.isEmpty(baseIp)){
			mTask.url = baseIp + mTask.url;
		}
		mTask.start();
	 }

		private void getBoxStatus(){

				String mUrl = BoxIpController.getBoxRequestUrl(deviceId);
				if(!TextUtils.isEmpty(mUrl)){
					startGetBoxStatusTask(mUrl);
				}
		}

		public void startGetBoxStatusTask(String baseIp){
			BoxStatusTask.BoxStatusRequest boxStatusRequest = new BoxStatusTask.BoxStatusRequest(deviceId);
			BoxStatusTask mTask = new BoxStatusTask(this,boxStatusRequest,new OnTaskCompleteListener<ArrayList<BoxStatus>>() {
	             @Override
	             public void onTaskComplete(ArrayList<BoxStatus> response) {

						// Each entry is handled by its type and, for type 9, its subType; entries
						// with unlisted values leave the views unchanged, and a later entry of the
						// same type overrides an earlier one.
						if(response!=null&&response.size()>0){
							for(int i=0;i<response.size();i++){
								BoxStatus boxStatus = response.get(i);
								switch(boxStatus.type){
								case 16:
									switch(boxStatus.value){
									case 0:
										// Value 0 moves the shared connection controller to state
										// 23 and value 1 to state 18; later song requests read
										// this state.
										BoxConnecetedStateController.getController().changeBoxConnectedState(23);
										break;
									case 1:
										BoxConnecetedStateController.getController().changeBoxConnectedState(18);
										break;
									}
									break;
								case 13:
									switch(boxStatus.value){
									case 0:
										// The selected state is always updated, but the label text
										// changes only while IsLocalNotConn is false.
										if(!IsLocalNotConn) tv_camera_status.setText("摄像头状态:关闭");
										tv_camera_status.setSelected(false);
										layout_camera_status.setSelected(false);
										break;
									case 1:
										if(!IsLocalNotConn)tv_camera_status.setText("摄像头状态:打开");
										tv_camera_status.setSelected(true);
										layout_camera_status.setSelected(true);
										break;
									}
									break;
								case 2:
									if(boxStatus.value == -1){
										if(!IsLocalNotConn)tv_live_status.setText("直播状态:关闭");
										tv_live_status.setSelected(false);
										layout_live_status.setSelected(false);
										//发送直播关闭广播
										Intent closeIntent=new Intent("com.calsavex.funmily.ACTION_ON_BOX_LIVE_CLOSED");
										closeIntent.putExtra("stopToast",true);
										LocalBroadcastManager.getInstance(RemoteControllerActivity.this).sendBroadcast(closeIntent);
									}else if(boxStatus.value == 1){
										if(!IsLocalNotConn) tv_live_status.setText("直播状态:打开");
										layout_live_status.setSelected(true);
										tv_live_status.setSelected(true);
										//发送直播打开广播
										Intent openIntent=new Intent("com.calsavex.funmily.ACTION_ON_BOX_LIVE_OPEN");
										openIntent.putExtra("stopToast",true);
										LocalBroadcastManager.getInstance(RemoteControllerActivity.this).sendBroadcast(openIntent);
									}
									break;
								case 6:
									// A value of -1 is skipped and leaves the volume bar where it
									// was.
									if(boxStatus.value != -1)
									seekbar_volumn.setProgress(boxStatus.value);
									break;
								case 14:
									int stopPlayType = boxStatus.value;
									break;
								case 9:
									//切换歌曲状态
									switch (boxStatus.subType){
									case 7:
										// Value 0 means paused: the button is deselected with the
										// label "播放" and the icon stops; value 1 selects it, shows
										// the song views and restarts the icon.
										if(boxStatus.value == 0){
											tv_pause_stop.setSelected(false);
											if(!IsLocalNotConn) tv_pause_stop.setText("播放");
											IsSongPause = true;
											topIconDrawable.stop();
										}else if(boxStatus.value == 1){
											tv_pause_stop.setSelected(true);
											if(!IsLocalNotConn) tv_pause_stop.setText("暂停");
											current_play_song.setVisibility(View.VISIBLE);
											iv_current_play.setVisibility(View.VISIBLE);
											topIconDrawable.start();
											IsSongPause = false;
										}
										break;
									case 13:
										// Value 0 selects the button with the label "原唱", matching
										// onSongAcc; value 1 deselects it with "伴奏", matching
										// onSongOri.
										if(boxStatus.value == 0){
											tv_orignal_banzou.setSelected(true);
											if(!IsLocalNotConn) tv_orignal_banzou.setText("原唱");
										}else if(boxStatus.value == 1){
											tv_orignal_banzou.setSelected(false);
											if(!IsLocalNotConn) tv_orignal_banzou.setText("伴奏");
										}
										break;
									}
									break;
								}
							}
						}
	             }
				@Override
				public void onTaskLoadMoreComplete(ArrayList<BoxStatus> response) {

				}
				@Override
	             public void onTaskFailed(String errorMsg, int errorCode) {

	             }
				@Override
				public void onTaskCancel() {

				}
			 });
			if(!TextUtils.isEmpty(baseIp)){
				mTask.url = baseIp + mTask.url;
			}
			mTask.start();
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, so its own buttons work even when the box check
		// below fails and stops every remote command.
		super.onClick(v);
		if(!BoxStatusUtils.checkBoxStatus(this)) return;
		switch (v.getId()) {
		case R.id.iv_remote_volum_min://音量-  
			if(IsLocalNotConn)ToastUtil.showOkToast("音量减");
			 setBoxVolumCommand(-1,0);
			break;
		case R.id.iv_remote_volum_add://音量+
			if(IsLocalNotConn)ToastUtil.showOkToast("音量加");
			 setBoxVolumCommand(1,0);
			break;
		case R.id.tv_camera_status://摄像头切换
			// With both live and camera selected, switching the camera ends the live broadcast, so
			// the user must confirm; this dialog has no cancel button and can only be dismissed.
			if (tv_live_status.isSelected() && tv_camera_status.isSelected()) {//当前正在直播,关闭摄像头
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("当前正在直播,关闭摄像头将结束直播，是否继续关闭摄像头?");
	            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, int which) {//切换摄像头
		            	sendCommandByType(BoxCommandBodyForOperateType.BOX_VEDIO_SWITCH_COMMAND);
	                }
				});
	            builder.show();
	            return;
	        }
			// During playback the user is asked to close playback, and confirming sends the camera
			// switch directly.
			if (VideoPlayBackManager.getInstance().isVideoPlayBack()) {//正在回放
				showClosePlayBackDialog(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {//切换摄像头
						sendCommandByType(BoxCommandBodyForOperateType.BOX_VEDIO_SWITCH_COMMAND);
					}
				});
				return;
			}
			// In the normal case the switch also needs confirmation, because the song restarts and
			// what was recorded is lost.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("切换摄像头,演唱将重新开始,已录部分不会保留,确定切换?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {//切换摄像头
					if(IsLocalNotConn)ToastUtil.showOkToast("正在切换摄像头");
			         sendCommandByType(BoxCommandBodyForOperateType.BOX_VEDIO_SWITCH_COMMAND);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			break;
		case R.id.tv_live_status://直播
			// Traced cases: live selected asks before closing; only the camera selected sends the
			// live command at once; neither selected asks first, because starting live also turns
			// the camera on.
			if (tv_camera_status.isSelected() || tv_live_status.isSelected()) {//如未打开直播，直接发送直播命令；打开了直播，弹框确认
				if (tv_live_status.isSelected()) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					builder1.setMessage("是否确认关闭直播?");
					builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {//直播
							sendCommandByType(BoxCommandBodyForOperateType.LIVE_COMMAND);
						}
					});
					builder1.show();
				} else sendCommandByType(BoxCommandBodyForOperateType.LIVE_COMMAND);
				return;
			}
			AlertDialog.Builder builderLive = new AlertDialog.Builder(this);
				builderLive.setMessage("开启直播,将同时打开摄像头,确定打开直播?");
				builderLive.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {//直播
		            	sendCommandByType(BoxCommandBodyForOperateType.LIVE_COMMAND);
					}
				});
				builderLive.show();
			break;
		case R.id.tv_next_song://下一首
			// During playback, next song is sent only after the user confirms closing playback.
			if (VideoPlayBackManager.getInstance().isVideoPlayBack()) {//正在回放
				showClosePlayBackDialog(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {//下一首
						SongCommandManger.sendSongCommond(RemoteControllerActivity.this,deviceId,mUser,SongCommandBodyForOperateType.NEXT,null,null);
					}
				});
				return;
			}
			if(IsLocalNotConn)ToastUtil.showOkToast("正在切歌,即将演唱下一首");
			SongCommandManger.sendSongCommond(this,deviceId,mUser,SongCommandBodyForOperateType.NEXT,null,null);
			break;

		case R.id.tv_orignal_banzou://原唱伴奏切换
			if(IsLocalNotConn)ToastUtil.showOkToast("正在切换");
			SongCommandManger.sendSongCommond(this,deviceId, mUser,SongCommandBodyForOperateType.ORIG_ACCOMPANIMENT_SWITCH,null,null);
			break;
			
		case R.id.tv_pause_stop://暂停
			if(IsLocalNotConn)ToastUtil.showOkToast("正在切换");
			SongCommandManger.sendSongCommond(this,deviceId,mUser,SongCommandBodyForOperateType.RESUME_OR_PAUSE,null,null);
			break;
			
		case R.id.tv_repeat://重来一次
			if (VideoPlayBackManager.getInstance().isVideoPlayBack()) {//正在回放
				showClosePlayBackDialog(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {//重来一次
						SongCommandManger.sendSongCommond(RemoteControllerActivity.this,deviceId,mUser,SongCommandBodyForOperateType.REPLAY,null,null);
					}
				});
				return;
			}
			// Unlike the other buttons, this toast is shown no matter what IsLocalNotConn is.
			ToastUtil.showOkToast("即将重唱本歌曲");
			SongCommandManger.sendSongCommond(this,deviceId,mUser,SongCommandBodyForOperateType.REPLAY,null,null);
			break;
		default:
			break;
		}
	}

	public void sendCommandByType(BoxCommandBodyForOperateType type) {
		// Box commands without parameters go out with an empty string body, to the box or to the
		// server as BoxCommandManger chooses.
		BoxCommandManger.sendBoxCommandMsgToBoxOrServer(this,type, deviceId, mUser, "", null);
	}

	/**
	 * The listener runs only on "确定"; "取消" closes the dialog and sends nothing.
	 */
	public void showClosePlayBackDialog(DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("当前正在回放,是否关闭回放?");
		builder.setPositiveButton("确定", onClickListener);
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	private void startTimeTask() {
		 if (mTimer != null) {
	            mTimer.cancel();
	        }
        mTimer = new Timer();
        // The task runs on the timer thread every 20 ms, starting at once, and posts each view
        // update to the UI thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	runOnUiThread(new Runnable() {//子线程中更新UI   
                    @Override
                    public void run() {
            			if(isFinishing()) return;
            			if(IsSongPause) return;
            			// At 0.4 per 20 ms the progress gains about 20 per second, so one lap from
            			// 0 to just past 100 takes about five seconds before it resets to 0; the
            			// note icon rotates by the same angle.
            			if (progress > 100)progress = 0;
                        progress = progress + 0.4f;
    				   	mCircle_seekbar.setProgress(progress);
    				   	yinfu.setRotation(mCircle_seekbar.getDegress());
					}});
						}
					}, 0, 20);  
    }
	
	@Override
	public void onBackPressed() {
		Log.e("nero", "onBackPressed");
		// Does not call super; the root view plays its closing animation and then calls
		// onCloseDone, which finishes the activity.
		root.close();
	}
	
	@Override
	public void finish() {
		Log.e("nero", "finish");
		// Releases the timer, the network listener, the receiver and the box-list listener as soon
		// as the close completes; onDestroy repeats the same steps.
		if (mTimer != null){
			mTimer.cancel(); //推出计时器
		}
		NetWorkChangeManager.getInstance().removeListener(getClass().getSimpleName());
		if(localBroadcastManager!=null && brocatCastReceiver!=null) {
			localBroadcastManager.unregisterReceiver(brocatCastReceiver);
		}
		RemoteContorlHelper.getInstance().removeListener(this);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		Log.e("nero", "onDestroy");
		if (mTimer != null){
			mTimer.cancel();
		}
		NetWorkChangeManager.getInstance().removeListener(getClass().getSimpleName());
		if(localBroadcastManager!=null && brocatCastReceiver!=null) {
			localBroadcastManager.unregisterReceiver(brocatCastReceiver);
		}
		RemoteContorlHelper.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onCloseDone() {
		// Overriding the transition right after finish keeps the close without the system
		// animation, like the opening in onCreate.
		finish();
		overridePendingTransition(0,0);
	}

	@Override
	public void onNetWorkChange(boolean isConnected) {

	}

	/**
	 * Maps each local broadcast action to one handler; actions it does not recognise are ignored.
	 */
	public class RemoteBrocatCastReceiver extends BroadcastReceiver {
		@Override
		public  void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Compares action strings one by one, so each intent runs at most one handler.
			if(action.equals("com.calsavex.funmily.ACTION_ON_RECEIVE")) {
				onReceiveMsg(intent.getStringExtra("content"));
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_CAMERA_CLOSE")) {
				onCameraClose();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_CAMERA_OPEN")) {
				onCameraOpen();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_SONG_ACC")) {
				onSongAcc();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_SONG_ORIGINAL"))  {
				onSongOri();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_SONG_CHANGE")) {
				onSongChange();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_SONG_RESUME")) {
				onSongResume();
				}else if(action.equals("com.calsavex.funmily.ACTION_ON_SONG_RESTART")) {
				onSongRestart();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_OFFLINE")) {
				onBoxOffline();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_ONLINE")) {
				onBoxOnline();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_SONG_PAUSE")) {
				onSongPause();
			} else if (action.equals("com.calsavex.funmily.ACTION_ON_DISCONNECT")) {
				onDisconnect();
			} else if(action.equals("com.calsavex.funmily.ACTION_ON_VOLUME_CHANGE")) {
				onVolumeChange(intent.getIntExtra("vol",0));
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_NAME_CHANGE")) {
				changeBoxName(intent.getStringExtra("name"));
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_ON")){
				onPlayBackOpen();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_OFF")){
				onPlayBackClose();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND")){
				onAppBackGround();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_APP_Foreground")){
				onAppForeGround();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_LIVE_OPEN")){
				// Live open and close broadcasts that carry stopToast, such as the ones the status
				// reply sends, are ignored, so they cause no second update or toast.
				if(!intent.getBooleanExtra("stopToast",false))
				onLiveOpend();
			}else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_LIVE_CLOSED")){
				if(!intent.getBooleanExtra("stopToast",false))
				onLiveClosed();
			}
		}
	}
	public void onReceiveMsg(String message){
		// Only while IsLocalNotConn is true does an incoming message re-run the status and song
		// requests and clear the flag.
		if(IsLocalNotConn) {
			if(!isFinishing()) {
			checkIsInteraction();
			IsLocalNotConn = false;
			}
		}
	}
	public void onDisconnect(){
		LogUtil.e("onDisconnect","ondisconnect");
	}
	public void onSongOri(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
            @Override
            public void run() {
            	if(isFinishing()) return;
    			tv_orignal_banzou.setSelected(false);
            	tv_orignal_banzou.setText("伴奏");
            	// Toasts in these handlers appear only when isStart() is true.
            	if(isStart()) ToastUtil.showOkToast("切换为原唱");
			}});
	}
	public void onSongAcc(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
            @Override
            public void run() {
            	if(isFinishing()) return;
        		// The toast appears only when the button was not already selected, so a repeated
        		// accompaniment broadcast updates the view silently.
        		if(!tv_orignal_banzou.isSelected() && isStart()) ToastUtil.showOkToast("切换为伴奏");
    			tv_orignal_banzou.setSelected(true);
            	tv_orignal_banzou.setText("原唱");
			}});
	}
	public void onSongChange() {
		// Waits 3000 ms after the change before asking for the new current song and refreshing the
		// song count, and skips both if the activity is finishing.
		MainHandlerUtil.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()) return;
				if(isStart())
					ToastUtil.showOkToast("正在切歌,即将演唱下一首");
				getCurrentVod();
				setVodCount();
			}
		}, 3000);
	}
	public void onSongPause(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
            @Override
            public void run() {
				if(isFinishing()) return;
				tv_pause_stop.setSelected(false);
				tv_pause_stop.setText("播放");
				topIconDrawable.stop();
				IsSongPause = true;
				if(isStart())
					ToastUtil.showOkToast("暂停当前歌");
			}});
	}
	public void onSongResume(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
            @Override
            public void run() {
				if(isFinishing()) return;
				tv_pause_stop.setSelected(true);
				tv_pause_stop.setText("暂停");
				 topIconDrawable.start();
				IsSongPause = false;
				if(isStart()) ToastUtil.showOkToast("正在播放,请看电视屏幕");
			}});
	}
	public void onSongRestart(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
            @Override
            public void run() {
				// A restart changes the views only when the song was paused; when it is already
				// playing, nothing happens.
				if(!IsSongPause)return;
				if(isFinishing()) return;
				tv_pause_stop.setSelected(true);
				tv_pause_stop.setText("暂停");
				 topIconDrawable.start();
				IsSongPause = false;
			}});
	}
	public void onCameraClose(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
            @Override
            public void run() {
            	if(isFinishing()) return;
            	tv_camera_status.setText("摄像头状态:关闭");
            	tv_camera_status.setSelected(false);
        		layout_camera_status.setSelected(false);
        		if(isStart()) ToastUtil.showOkToast("关闭摄像头");
			}});
	}
	
	public void onCameraOpen(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
	            @Override
	            public void run() {
	            	if(isFinishing()) return;
					tv_camera_status.setText("摄像头状态:打开");
					tv_camera_status.setSelected(true);
					layout_camera_status.setSelected(true);
					if(isStart()) ToastUtil.showOkToast("打开摄像头");
				}});
	}
	
	/**
	 * The volume broadcast gives the level in the "vol" extra; a missing extra becomes 0.
	 */
	public void onVolumeChange(final int vol){
			runOnUiThread(new Runnable() {//子线程中更新UI   
	            @Override
	            public void run() {
					if(isFinishing()) return;
					seekbar_volumn.setProgress(vol);
				}});
	}

	
	private void changeBoxName(String name){
				// Changes only the title; deviceId stays the same.
				txtTitle.setText(name);
			}

	public void onBoxOffline(){

	}

	public void onPlayBackOpen(){

	}

	public void onPlayBackClose(){

	}

	public void onBoxOnline(){

	}

	public void onAppForeGround(){

	}
	public void onAppBackGround(){

	}


	/**
	 * Open and close toasts use showErrorToast rather than showOkToast.
	 */
	public void onLiveOpend(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
			@Override
			public void run() {
				if(isFinishing()) return;
				if(!IsLocalNotConn) tv_live_status.setText("直播状态:打开");
				tv_live_status.setSelected(true);
				layout_live_status.setSelected(true);
				if(isStart()) ToastUtil.showErrorToast("打开直播");
			}});
	}

	public void onLiveClosed(){
		runOnUiThread(new Runnable() {//子线程中更新UI   
			@Override
			public void run() {
				if(isFinishing()) return;
				if(!IsLocalNotConn) tv_live_status.setText("直播状态:关闭");
				layout_live_status.setSelected(false);
				tv_live_status.setSelected(false);
				if(isStart()) ToastUtil.showErrorToast("关闭直播");
			}});
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(!BoxStatusUtils.checkBoxStatus(this)) return;
		 // The volume is sent only when a drag ends, as type 2 with the bar's value; the plus and
		 // minus buttons send types 1 and -1 with size 0.
		 setBoxVolumCommand(2,seekBar.getProgress());
	}

	public void setBoxVolumCommand(int type,int volumSize){
		// The volume body is serialised to JSON with Gson and sent as the command text of
		// VOLUME_COMMAND.
		BoxCommandBodyForVolume mVolume = new BoxCommandBodyForVolume(type,volumSize);
		Gson json = new Gson();
		String commandCtl = json.toJson(mVolume);
		BoxCommandManger.sendBoxCommandMsgToBoxOrServer(this, BoxCommandBodyForOperateType.VOLUME_COMMAND, deviceId, mUser, commandCtl, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scan result with a non-empty deviceId replaces the current id and reruns the status
		// and song requests; the title is left unchanged.
		if(requestCode == Constants.SCAN_CODE_REQUEST && resultCode == RESULT_OK) {
			if(data == null) return;
			if(data.hasExtra("deviceId")) {
				String curDeviceId = data.getStringExtra("deviceId");
				if(TextUtils.isEmpty(curDeviceId)) return;
				deviceId = curDeviceId;
				checkIsInteraction();
			}
		}
	}

	@Override
	public void onCurConnectedBoxChanged(UdpReceiveModel bean) {
		// The new box is not read from bean; initData reads the device from Constants again on the
		// UI thread, and this is skipped when bean is null or the activity is finishing.
		if(bean == null) return;
		if(isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
					initData();
			}
		});

	}

	@Override
	public void onBoxListChanged(List<UdpReceiveModel> boxList) {

	}
}

/*
 * Plays a live RTMP stream whose URL arrives in the "rtmpUrl" intent extra, full screen and
 * without the floating window. onCreate builds a LivePlayerViewController around rl_player,
 * passing a callback that hides the progress bar when the engine starts. It then registers a local
 * broadcast receiver that shows a non-cancelable disconnect dialog on the box-live-closed action.
 * Tapping the video toggles the title bar, and the title's right button opens a share popup whose
 * link is rtmpShareUrl plus the device id. Audio is switched off in onStop and on in onResume;
 * onBackPressed stops playback and unregisters the receiver, and finish destroys the player.
 */
package com.calsavex.funmily.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.LivePlayerViewController;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;
import com.lorvalio.ysmplayer.IFlyMediaCallback;

public class RtmpPlayActivity extends BaseActivity {

	private String TAG = "rtmpPlayerActivity";
	private RelativeLayout rlPlayer;
	private LivePlayerViewController livePlayerViewController;
	private ImageView mBtnRightShare;
	private LiveReceiver mLiveReceiver;
	private RelativeLayout titleLay;
	private ProgressBar progress_bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		setFullScreen(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rtmp_layout);

		// The intent value replaces the field's initial value; an empty or missing URL shows an
		// error toast and finishes.
		rtmpUrl = getIntent().getStringExtra("rtmpUrl");
		if(TextUtils.isEmpty(rtmpUrl)){
			ToastUtil.showErrorToast("直播地址为空!");
			setHasFinishAnimation(true);
			finish();
		}
		titleLay = (RelativeLayout)findViewById(R.id.titleLay);
		progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
		rlPlayer = (RelativeLayout) findViewById(R.id.rl_player);
		
		livePlayerViewController = new LivePlayerViewController(this,rlPlayer,iPlayerFlyMediaCallback);
		// On init failure the activity leaves through onBackPressed, whose null checks cope with
		// the receiver not being registered yet.
		if(livePlayerViewController.initPlayerView()){
			livePlayerViewController.startPlay(rtmpUrl);
		}else{
			ToastUtil.showErrorToast("视频播放器初始化失败!");
			setHasFinishAnimation(true);
			onBackPressed();
		}
		
		initListener();
		registerLiveReceiver();
	}
	
	private void registerLiveReceiver(){
		mLiveReceiver = new LiveReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_LIVE_CLOSED");
		filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_LIVE_OPEN");
		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		LocalBroadcastManager.getInstance(this).
		                      registerReceiver(mLiveReceiver, filter);
		
	}
	
	
	private void initListener(){
		livePlayerViewController.getSurfaceView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View pV) {
				// Each tap on the video surface toggles the title bar between visible and gone.
				if(titleLay.getVisibility()==View.VISIBLE){
					titleLay.setVisibility(View.GONE);
				}else{
					titleLay.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cleanup runs after super.onBackPressed; the receiver is unregistered only here, not in
		// finish.
		if(livePlayerViewController != null){
			livePlayerViewController.stopPlay();
		}
		if(mLiveReceiver != null){
			LocalBroadcastManager.getInstance(this).
                                  unregisterReceiver(mLiveReceiver);									                    
		}
	}
	

	@Override
	public void finish() {
		super.finish();
		// Player teardown is wrapped so an exception from destroy does not escape finish, which
		// can run after onBackPressed has already stopped playback.
		try {
			if(livePlayerViewController != null){
				livePlayerViewController.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initial value only; onCreate overwrites it with the intent extra.
	 */
	private String rtmpUrl = "rtmp://live.stream.example/app/stream";
	private SharePopupWindow mSharePopupWindow;
	
	@Override
	public void onBtnTitleRightClick(View pView) {
		// The popup is created once on first use and reused for later shares.
		if (mSharePopupWindow == null) {
			mSharePopupWindow = new SharePopupWindow(RtmpPlayActivity.this, SharePopupWindow.ShareType.photoAlbum);
		}

		String str = Constants.getUser().nickName+"正在直播，快来一起看~";
		UMImage image = null;
		// The share cover uses the default drawable when no cover URL is set, otherwise the remote
		// cover image.
		if(TextUtils.isEmpty(Constants.rtmpShareCoverUrl)) {
			image = new UMImage(RtmpPlayActivity.this, R.drawable.icon_share_default);
		} else {
			image = new UMImage(RtmpPlayActivity.this,Constants.rtmpShareCoverUrl);
		}
		// The share link is rtmpShareUrl with the device id appended, and the same message text is
		// passed twice.
		mSharePopupWindow.showShareView(Constants.rtmpShareUrl + Constants.getDeviceInfo().deviceId, str, image, "你有朋友上电视啦!", str);
		
	}
	
	public class LiveReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if(TextUtils.isEmpty(action)){
				return;
			}
			// The open action is matched but does nothing; only the closed action shows the
			// dialog.
			if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_LIVE_OPEN")){
			}
			else if(action.equals("com.calsavex.funmily.ACTION_ON_BOX_LIVE_CLOSED")){
				showLiveCloseDialog();
			}
		}
	}
	
	public void showLiveCloseDialog(){
		// No dialog is shown while the activity is already finishing.
		if(this.isFinishing()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// The dialog cannot be dismissed, so the only way out is its exit button, which goes
		// through onBackPressed for cleanup.
		builder.setCancelable(false);
		builder.setMessage("直播已断开");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface pDialog, int pWhich) {
				setHasFinishAnimation(true);
				onBackPressed();
			}
		});
		builder.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(livePlayerViewController != null){
			// Audio is switched off when the activity stops and switched back on in onResume.
			livePlayerViewController.turnOnAudio(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(livePlayerViewController != null){
			livePlayerViewController.turnOnAudio(true);
		}
	}
	

	private final IFlyMediaCallback iPlayerFlyMediaCallback= new IFlyMediaCallback() {
		
		@Override
		public void engineStart() {
			LogUtil.e(TAG, "engineStart");
			if(!isFinishing()){
				// Hiding the progress bar is posted to the UI thread because it touches a view,
				// and is skipped once finishing.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progress_bar.setVisibility(View.GONE);
					}
				});
			}
		}
		
		@Override
		public void enginePause() {
			Log.i(TAG, "enginePause");
		}

		@Override
		public void engineResume() {
			Log.i(TAG, "engineResume");
		}
		
		@Override
		public void engineStop() {
			LogUtil.e(TAG, "engineStop");
		}
		
		@Override
		public void engineFirstDataArrived() {
			Log.i(TAG, "engineFirstDataArrived");
		}
		
		@Override
		public void engineError(int pWhat, String pExtra) {
			
		}
	};
	
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestCode, pResultCode, pData);
		// Results are forwarded to UMShareAPI so share flows started from the popup receive their
		// callbacks.
		UMShareAPI.get(this).onActivityResult(pRequestCode, pResultCode, pData);
	}
}

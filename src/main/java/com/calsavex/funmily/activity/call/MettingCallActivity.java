/*
 * Runs a multi-party video meeting on the NetEase NIM AVChat SDK. onCreate reads roomId and
 * isCreate, registers this activity as the AVChat state observer, binds the views and enters the
 * room: a creator first enters the chat room and then joins the video room, while others join
 * directly. SDK callbacks keep userJoinedList in arrival order and renderCache as
 * account-to-SurfaceView, with one account shown full screen as masterAccount and the rest in a
 * top strip. Tapping a small view swaps it into the main view. onCallEstablished adds the local
 * user and starts the call timer, and finishMettingCall is the shared teardown path.
 */
package com.calsavex.funmily.activity.call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoRender;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As a Runnable, run() is the delayed task that hides the header; it is posted and removed through
 * MainHandlerUtil.
 */
public class MettingCallActivity extends BaseActivity implements AVChatStateObserver, Runnable {

	private static String TAG = "MettingCallActivity";
	
	private ImageView metting_close;
	private ImageView iv_camera_switch;
	private TextView tv_roomId, tv_time;

	/**
	 * 控制头部区域显示隐藏
	 */
	private boolean isMenuShow = true;

	private FrameLayout layout_parent;
	private LinearLayout layout_top_three;

	private RelativeLayout top;

	private String roomId;
	/**
	 * 是否是创建者
	 */
	private boolean isCreate;

	private String masterAccount;

	private final int LIVE_PERMISSION_REQUEST_CODE = 100;

	/**
	 * Arrival order matters: index 0 is the account given the full-screen view.
	 */
	private final List<String> userJoinedList = new ArrayList<>();

	// 根据account缓存视频解码的surfaceView
	private final Map<String, SurfaceView> renderCache = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		// Keeps the display on for the whole call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_metting_call_layout);
		roomId = getIntent().getStringExtra("roomId");
		isCreate = getIntent().getBooleanExtra("isCreate", false);
		// Registered before the room is joined, so the state callbacks that the join produces
		// reach this activity.
		registerObservers(true);
		initView();
		initListener();
		enterRoom();

		// The header hides itself six seconds after the screen opens.
		MainHandlerUtil.postDelayed(this, 6000);
	}

	private void registerObservers(boolean register) {
		AVChatManager.getInstance().observeAVChatState(this, register);
	}

	private void initView() {
		layout_parent = (FrameLayout) findViewById(R.id.layout_parent);
		layout_top_three = (LinearLayout) findViewById(R.id.layout_top_three);
		top = (RelativeLayout) findViewById(R.id.top);
		tv_time = (TextView) findViewById(R.id.tv_time);
		iv_camera_switch = (ImageView) findViewById(R.id.iv_camera_switch);
		metting_close = (ImageView) findViewById(R.id.metting_close);
		tv_roomId = (TextView) findViewById(R.id.tv_roomId);
		tv_roomId.setText(roomId + "");
	}

	private void initListener() {
		metting_close.setOnClickListener(this);
		iv_camera_switch.setOnClickListener(this);
		layout_parent.setOnClickListener(this);
	}


	/**
	 * 进入房间
	 */
	private void enterRoom() {
		if (isCreate) {
			EnterChatRoomData data = new EnterChatRoomData(roomId);
			// The pending request is kept so finishMettingCall can abort it if the screen closes
			// first.
			enterRequest = NIMClient.getService(ChatRoomService.class).enterChatRoom(data);
			enterRequest.setCallback(new RequestCallback<EnterChatRoomResultData>() {
				@Override
				public void onSuccess(EnterChatRoomResultData result) {
					// The video room is joined only if the screen is still open when the chat room
					// entry succeeds.
					if(!isFinishing()){
						initLiveVideo();
					}
				}

				@Override
				public void onFailed(int code) {
					// Codes 13003 and 404 get their own messages, and any other code is shown raw;
					// every failure closes the screen.
					if (code == 13003) {
						ToastUtil.showErrorToast("你已被拉入黑名单，不能再进入");
					} else if (code == 404) {
						ToastUtil.showErrorToast("该聊天室不存在");
					} else {
						ToastUtil.showErrorToast("enter chat room failed, code=" + code);
					}
					finishMettingCall();
				}

				@Override
				public void onException(Throwable exception) {
					exception.printStackTrace();
					ToastUtil.showErrorToast("enter chat room exception, e=" + exception.getMessage());
					finishMettingCall();
				}
			});
		} else {
			initLiveVideo();
		}
	}

	/**
	 * 网易云视频初始化
	 */
	private void initLiveVideo() {
		AVChatOptionalConfig config = new AVChatOptionalConfig();
		if (isCreate) {
			config.enableAudienceRole(false);
			config.enableLive(true);
			config.setLiveUrl("");
		} else {
			config.enableAudienceRole(false);
			config.enableLive(true);
		}
		// Bitrate and quality are set on the config before joinRoom, because the config is passed
		// to the join.
		config.setVideoMaxBitrate(600000);
		config.setVideoQuality(4);

		AVChatManager.getInstance().joinRoom(roomId, AVChatType.VIDEO, config, new AVChatCallback<AVChatData>() {
			@Override
			public void onSuccess(AVChatData avChatData) {
				LogUtil.e(TAG, "join channel success");
				AVChatParameters parameters = new AVChatParameters();
				// Turns on speaker volume reports, which the SDK delivers through onReportSpeaker.
				parameters.setBoolean("key_audio_report_speaker", true);
				AVChatManager.getInstance().setParameters(parameters);
			}

			@Override
			public void onFailed(int code) {
				LogUtil.e(TAG, "join channel failed, code:" + code);
				ToastUtil.showErrorToast("加入房间失败,code:" + code);
				finishMettingCall();
			}

			@Override
			public void onException(Throwable exception) {
				LogUtil.e(TAG, "join channel onException");
				exception.printStackTrace();
				finishMettingCall();
			}
		});
	}

	private void clearChatRoom() {
		LogUtil.e(TAG, "chat room do clear");
		// Leaving the AV room; the results are only logged.
		AVChatManager.getInstance().leaveRoom(new AVChatCallback<Void>() {

			@Override
			public void onSuccess(Void avChatData) {
				LogUtil.e(TAG, "leave channel success");
			}

			@Override
			public void onFailed(int code) {
				LogUtil.e(TAG, "leave channel failed, code:" + code);
			}

			@Override
			public void onException(Throwable exception) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.metting_close:
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle("提示");
			mBuilder.setMessage("确定关闭视频会议吗?");
			mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishMettingCall();
				}
			});
			mBuilder.setNegativeButton("取消", null);
			mBuilder.show();
			break;
		case R.id.iv_camera_switch:
			// Switching the camera also shows the header and restarts the six-second hide
			// countdown. Removing the pending callback first keeps only one hide queued.
			AVChatManager.getInstance().switchCamera();
			showMenu();
			MainHandlerUtil.removeCallbacks(this);
			MainHandlerUtil.postDelayed(this, 6000);
			break;
		case R.id.layout_parent:
			// A tap on the background toggles the header.
			if (isMenuShow) {
				hideMenu();
			} else {
				showMenu();
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Order of teardown: the timer stops first so no more time updates are posted, then live is
	 * stopped and the observer is removed so no more SDK callbacks arrive. Next the chat and AV
	 * rooms are left when roomId is known, and a pending chat room entry is aborted before the
	 * activity finishes.
	 */
	public void finishMettingCall() {
		setHasFinishAnimation(true);
		cancleTask();
		AVChatManager.getInstance().stopLive();
		registerObservers(false);
		if (roomId != null) {
			NIMClient.getService(ChatRoomService.class).exitChatRoom(roomId);
			clearChatRoom();
		}
		if (enterRequest != null) {
			enterRequest.abort();;
			enterRequest = null;
		}
		finish();
	}

	private void addIntoMasterPreviewLayout(SurfaceView surfaceView) {
		// A view can have only one parent, so it is detached before it is added again or addView
		// would throw.
		if (surfaceView.getParent() != null)
			((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Index 0 puts the main video under the other children of layout_parent, so the top strip
		// and controls stay visible over it.
		layout_parent.addView(surfaceView, 0, layoutParams);
		surfaceView.setZOrderMediaOverlay(true);
	}

	/**
	 * 有人退出 移除界面
	 * @param account
	 */
	public void onVideoOff(String account) {

		// An explicit iterator lets the matching entry be removed while looping.
		Iterator<Map.Entry<String, SurfaceView>> entries = renderCache.entrySet().iterator();

		while (entries.hasNext()) {

			Map.Entry<String, SurfaceView> entry = entries.next();
			if (entry.getKey().equals(account)) {

				SurfaceView surfaceView = renderCache.get(account);
				// When the departing user is the main view, the first entry of userJoinedList
				// takes over, unless that entry is the same account rejoining, which gets a new
				// render from the caller.
				if (!TextUtils.isEmpty(masterAccount) && account.equals(masterAccount)) {
					layout_parent.removeView(surfaceView);
					if (userJoinedList.size() >= 1 && !userJoinedList.get(0).equals(account)) {

						String masterStr = userJoinedList.get(0);
						SurfaceView render1 = renderCache.get(masterStr);
						masterAccount = masterStr;
						// When the new main account came from the top strip,
						// addIntoMasterPreviewLayout detaches its view from there first.
						addIntoMasterPreviewLayout(render1);
					}
				} else {
					// Views other than the main one live in the top strip.
					layout_top_three.removeView(surfaceView);
				}
				// Dropping the cache entry means a later onVideoOn for this account builds a fresh
				// render. Keys are unique, so the loop stops here.
				entries.remove();
				break;
			}
		}
	}

	/**
	 * 有人加入 添加界面
	 * 第一个加入者 作为主播界面显示
	 * @param account
	 */
	public void onVideoOn(String account){
		// Over the limit, the screen closes only when the local user is the one arriving; a
		// remote arrival is dropped from the list.
		if (userJoinedList.size() > 4) {
			if (account.equals(Constants.getUser().uid)) {
				finishMettingCall();
				ToastUtil.showErrorToast("请求连接的房间人数已满");
			} else {
				// For example, with four accounts listed, onUserJoined adds a fifth, the size
				// becomes 5, and that arrival is removed again, so at most four accounts get
				// views.
				userJoinedList.remove(account);
			}
			return;
		}
		// Only accounts already in the list get a render.
		if(userJoinedList != null && userJoinedList.contains(account)){

			AVChatVideoRender render = new AVChatVideoRender(MettingCallActivity.this);
			boolean isSetup = false;
			try {
				// An exception leaves isSetup false, so no view is created for that account.
				isSetup = AVChatManager.getInstance().setupVideoRender(account, render, false, 2);
				LogUtil.e(TAG, "setup renderrender account:" + account + ", isSetup:" + isSetup);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isSetup){
				// The tag carries the account so the click handler knows which user the view
				// belongs to.
				renderCache.put(account , render);
				render.setTag(account);

				render.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a small view puts it full screen and moves the former main view
						// into the strip. It then records the new masterAccount and restarts the
						// header countdown. Tapping the main view acts like a background tap.
						if (!v.getTag().toString().equals(masterAccount)) {
							SurfaceView surfaceRender = (SurfaceView) v;

							addIntoMasterPreviewLayout(surfaceRender);
							// When there is no main account yet this lookup gives null, and
							// addIntoPreviewLayout returns without adding anything.
							SurfaceView previewRender = renderCache.get(masterAccount);
							addIntoPreviewLayout(previewRender);
							masterAccount = v.getTag().toString();
							showMenu();
							MainHandlerUtil.removeCallbacks(MettingCallActivity.this);
							MainHandlerUtil.postDelayed(MettingCallActivity.this, 6000);
						} else {
							MettingCallActivity.this.onClick(layout_parent);
						}
					}
				});
				// The first account in arrival order takes the full-screen view.
				if (account.equals(userJoinedList.get(0))) {
					masterAccount = account;
					addIntoMasterPreviewLayout(render);
				} else {
					addIntoPreviewLayout(render);
				}
			}
		}
	}
	/**
	 * 添加到顶部小窗口
	 * @param surfaceView
	 */
	private void addIntoPreviewLayout(SurfaceView surfaceView) {
		if(surfaceView == null){
			return;
		}
		if (surfaceView.getParent() != null){
			((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
		}
		// The screen width minus 40dp is split into three tiles at a 3:4 width-to-height ratio.
		// For example, a 1080px screen at density 3 gives (1080-120)/3 = 320 wide and 320*4/3 =
		// 426 high with integer division.
		int width = (DipUtil.getScreenWidth() - DipUtil.getIntDip(40))/3;
		int height = width * 4/3;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.leftMargin = DipUtil.getIntDip(5); 
		layout_top_three.addView(surfaceView, params);

		// Both z-order calls make the small surfaces draw above the full-screen one.
		surfaceView.setZOrderMediaOverlay(true);
		surfaceView.setZOrderOnTop(true);
	}

	@Override
	public void onDeviceEvent(int code, String desc) {

	}

	@Override
	public int onVideoFrameFilter(final AVChatVideoFrame frame) {
		return 0;
	}

	@Override
	public int onAudioFrameFilter(AVChatAudioFrame avChatAudioFrame) {
		return 0;
	}

	@Override
	public void onJoinedChannel(int code, String audioFile, String videoFile) {
		if(!isFinishing()){
			LogUtil.e(TAG, "onJoinedChannel, res:" + code);
			// Any code other than 200 is treated as a failed join and closes the meeting.
			if (code != 200) {
				ToastUtil.showErrorToast("joined channel:" + code);
				finishMettingCall();
			}
		}
	}



	@Override
	public void onLeaveChannel() {
		if(!isFinishing()){
			// Drops the local user from the list on leaving the channel.
			userJoinedList.remove(Constants.getUser().uid);
		}
	}

	@Override
	public void onUserJoined(String account) {
		if(!isFinishing()){
			// A known account that joins again has its old view torn down and a new one built,
			// keeping its place in the list. A new account is appended before its view is created.
			if(userJoinedList.contains(account)){
				onVideoOff(account);
				onVideoOn(account);
			}else{
				userJoinedList.add(account);
				onVideoOn(account);
			}
		}

	}

	@Override
	public void onUserLeave(String account, int event) {
		if(!isFinishing()){
			if(userJoinedList.contains(account)){
				userJoinedList.remove(account);
				onVideoOff(account);
			}
		}
	}

	@Override
	public void onProtocolIncompatible(int retCode) {

	}

	@Override
	public void onDisconnectServer() {

	}

	@Override
	public void onNetworkQuality(String account, int quality) {
		if(!isFinishing()){
			if(quality == 3)
				ToastUtil.showErrorToast("当前网络状况差");
		}
	}

	@Override
	public void onCallEstablished() {
		if(!isFinishing()){
			// The local user is added two seconds after the call is established. isFinishing is
			// checked again because the screen may close during the wait.
			MainHandlerUtil.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					String uid = Constants.getUser().uid;
					userJoinedList.add(uid);
					onVideoOn(uid);
					startTimeTask();
				}
			}, 2000);
		}
	}

	@Override
	public void onFirstVideoFrameRendered(String user) {

	}

	@Override
	public void onVideoFrameResolutionChanged(String user, int width, int height, int rotate) {

	}

	@Override
	public void onVideoFpsReported(String user, int fps) {

	}

	@Override
	public void onLocalRecordEnd(String[] files, int reason) {

	}

	@Override
	public void onAudioMixingEvent(int reason) {

	}

	@Override
	public void onAudioOutputDeviceChanged(int outputDevice) {

	}

	@Override
	public void onStartLiveResult(int code) {
	}

	@Override
	public void onStopLiveResult(int code) {
	}

	@Override
	public void onTakeSnapshotResult(String account, boolean success, String file) {
	}

	@Override
	public void onReportSpeaker(Map<String, Integer> map, int totalVolume) {
	}

	@Override
	public void onFirstVideoFrameAvailable(String account) {
	}

	@Override
	public void onConnectionTypeChanged(int netType) {
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation dialog as the close button.
		onClick(metting_close);
	}

	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Set in enterRoom and aborted in finishMettingCall.
	 */
	private AbortableFuture<EnterChatRoomResultData> enterRequest;
	/**
	 * Elapsed call time in milliseconds, advanced by the timer task.
	 */
	private long time;

	/**
	 * 开启计时任务
	 */
	private void startTimeTask(){
		// Any running timer is cancelled first, so restarting does not stack two counters.
		cancleTask();
		time  = 0;

		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread and posts the text update to the UI thread. With delay
				// 0, the first tick sets time to 1000 and shows "00:01".
				time = time + 1000;
				MettingCallActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!MettingCallActivity.this.isFinishing() && time > 0 && null != tv_time) {
							tv_time.setText(showCallingTime(time));
						}
					}
				});
			}
		};

		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	/**
	 * Under a minute the format is mm:ss, for example 5000 gives "00:05" and 42000 gives "00:42".
	 * From one minute on it is hh:mm:ss, for example 65000 gives "00:01:05".
	 */
	public String showCallingTime(long time){
		if (time < MINUTE_MILLIS) {
			if (time / SECOND_MILLIS >= 10) {
				return "00:" + time / SECOND_MILLIS;
			} else {

				// 10秒以内加一个0
				return "00:0" + time / SECOND_MILLIS;
			}
		} else {
			StringBuilder showMSTBuilder = new StringBuilder();
			if (time >= HOUR_MILLIS) {
				// 大于1小时
				showMSTBuilder = showMSTBuilder.append(getFormatDate(time / HOUR_MILLIS)).append(":");
				time = time % HOUR_MILLIS;
			} else {
				showMSTBuilder = showMSTBuilder.append("00:");
			}

			if (time >= MINUTE_MILLIS) {
				showMSTBuilder = showMSTBuilder.append(getFormatDate(time / MINUTE_MILLIS)).append(":");
				time = time % MINUTE_MILLIS;
			} else {
				showMSTBuilder = showMSTBuilder.append("00:");
			}
			// A remainder under one second shows "00", so 60000 gives "00:01:00".
			if (time >= SECOND_MILLIS) {
				showMSTBuilder = showMSTBuilder.append(getFormatDate(time / SECOND_MILLIS));

			} else {
				showMSTBuilder = showMSTBuilder.append("00");
			}
			return showMSTBuilder.toString();
		}
	}

	/**
	 * These are instance fields: MINUTE_MILLIS is 60000 and HOUR_MILLIS is 3600000.
	 */
	public  int SECOND_MILLIS = 1000;

	public  int MINUTE_MILLIS = 60 * SECOND_MILLIS;

	public  int HOUR_MILLIS = 60 * MINUTE_MILLIS;

	/**
	 * 格式化时间
	 * @param time
	 * @return
	 */
	public String getFormatDate(long time){

		// Pads single-digit values to two digits, for example 7 becomes "07".
		if (time < 10) {
			return "0" + time;
		} else {
			return "" + time;
		}
	}

	/**
	 * 显示头部
	 */
	public void showMenu() {
		isMenuShow = true;
		metting_close.setVisibility(View.VISIBLE);
		top.setVisibility(View.VISIBLE);
		tv_time.setVisibility(View.VISIBLE);
	}

	/**
	 * 关闭计时任务
	 */
	public void cancleTask(){
		// A cancelled Timer or TimerTask cannot be scheduled again, so both are cleared and
		// startTimeTask builds new ones.
		if (mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 隐藏头部
	 */
	public void hideMenu(){
		isMenuShow = false;
		metting_close.setVisibility(View.GONE);
		top.setVisibility(View.GONE);
		tv_time.setVisibility(View.GONE);
	}

	@Override
	public void run() {
		// Fires six seconds after being posted and hides the header unless the screen is closing.
		if (!isFinishing()){
			hideMenu();
		}
	}

	@Override
	public void onNetWorkChange(boolean isNetWorkConnet) {
		super.onNetWorkChange(isNetWorkConnet);
		// Each network change clears the pending exit. A disconnect schedules the exit 30 seconds
		// later, and a reconnect before then cancels it.
		MainHandlerUtil.removeCallbacks(netWorkRunnable);
		if (!isNetWorkConnet) {
			MainHandlerUtil.postDelayed(netWorkRunnable, 30000);
		}
	}

	Runnable netWorkRunnable = new Runnable() {

		@Override
		public void run() {
			ToastUtil.showErrorToast("网络异常,已退出");
			if (!isFinishing()){
				finishMettingCall();
			}
		}
	};
}

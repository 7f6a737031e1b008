/*
 * Wraps an RTMP player for an activity. initPlayerView creates the player, attaches the optional
 * status callback, adds its screen-sized video SurfaceView to the given container and initializes
 * it. The other methods forward to that player, so initPlayerView must run first; before that
 * rtmpPlayer is null.
 */
package com.calsavex.funmily.manager;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.calsavex.funmily.activity.util.LogUtil;
import com.obtazo.library.util.DipUtil;
import com.lorvalio.ysmplayer.FlyRtmpPlayer;
import com.lorvalio.ysmplayer.IFlyMediaCallback;

public class LivePlayerViewController {
	private static final String TAG = "LivePlayerViewController";
	private FlyRtmpPlayer rtmpPlayer = null;

	private Activity mainActivity = null;
	private ViewGroup viewGroup;
	private IFlyMediaCallback iFlyMediaCallback = null;
	private SurfaceView sView = null;
	
	public LivePlayerViewController(Activity mainActivity,
			ViewGroup viewGroup, IFlyMediaCallback iFlyMediaCallback) {
		this.mainActivity = mainActivity;
		this.viewGroup = viewGroup;
		this.iFlyMediaCallback = iFlyMediaCallback;
	}

	public boolean initPlayerView() {
		rtmpPlayer = new FlyRtmpPlayer(mainActivity);
		if(iFlyMediaCallback != null){
			rtmpPlayer.setStatusCallback(iFlyMediaCallback); // 设置状态回调
		}
		// The player is created and given the callback before this check. A false return for a
		// null container still leaves a player object that getRtmpPlayer returns.
		if (viewGroup == null) {
			return false;
		}
		
		LogUtil.e("width:heigth", DipUtil.getScreenWidth() + ":"
				+ DipUtil.getScreenHeight());

		sView = rtmpPlayer.getVideoView(new Point(DipUtil
				.getScreenWidth(),DipUtil.getScreenHeight()));
		// Index 0 puts the video surface first in the container's child order, ahead of any
		// children already there.
		viewGroup.addView(sView,0);

		 if (!rtmpPlayer.initPlayer()) {
		 Log.e(TAG, "rtmpPlayer init failed!");
		 return false;
		 }
		return true;
	}
	
	public FlyRtmpPlayer getRtmpPlayer() {
		return rtmpPlayer;
	}
	
	/**
	 * 获取用来播放的surfaceview
	 */
	public SurfaceView getSurfaceView(){
		return sView;
	}
	
	/**
	 * A running stream is stopped before the new path starts, so one player never plays two
	 * streams at once.
	 */
	public void startPlay(String path) {
		if (rtmpPlayer.isRunning()) {
			rtmpPlayer.stop();
		}
		rtmpPlayer.start(path);
	}

	public void stopPlay() {
		rtmpPlayer.stop();
		rtmpPlayer.clearView();
	}
	
	public void turnOnDisplay(boolean enable) {
		rtmpPlayer.turnOnDisplay(enable);
	}

	/**
	 * Audio is switched by volume alone: 1.0 for on, 0 for muted, while the stream keeps running.
	 */
	public void turnOnAudio(boolean audioOn) {
		if (audioOn) {
			rtmpPlayer.setVolume(1.0f);
		} else {
			rtmpPlayer.setVolume(0);
		}
	}

	public void destroy() {
		rtmpPlayer.stop();
		rtmpPlayer.destroyPlayer();
	}

	public boolean isRunning() {
		return rtmpPlayer.isRunning();
	}

}

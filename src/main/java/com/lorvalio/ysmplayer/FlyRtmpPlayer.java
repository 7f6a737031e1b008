/*
 * Plays a stream URL through FlySoxPlayer's normal mode and passes the volume straight to the
 * inherited audio player.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;

/**
 * Player of a live stream URL: FlySoxPlayer in normal mode, with a plain volume control.
 */
public class FlyRtmpPlayer extends FlySoxPlayer {

	public FlyRtmpPlayer(Activity mainActivity) {
		super(mainActivity);
	}

	public boolean start(String streamUrl) {
		return start(streamUrl, PLAYER_MODE_NORMAL);
	}

	/** Output volume, 0 (silent) to 1. */
	public void setVolume(float volume) {
		audioPlayer.setVolume(volume);
	}
}

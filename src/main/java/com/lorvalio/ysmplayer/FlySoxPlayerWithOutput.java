/*
 * Plays media like FlySoxPlayer, but first points the inherited receiver at a WAV file so the file
 * gets a copy of the audio played.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;

/**
 * FlySoxPlayer that also writes the music it plays to a WAV file, for mixing the recording later.
 */
public class FlySoxPlayerWithOutput extends FlySoxPlayer {

	public FlySoxPlayerWithOutput(Activity mainActivity) {
		super(mainActivity);
	}

	public boolean start(String mediaURL, String outputWavFile, int playerMode) {
		// A running player refuses the start, so the file is only set for a start that goes ahead.
		if (!playerRunning) {
			audioReceiver.setOutputFile(outputWavFile);
		}
		return start(mediaURL, playerMode);
	}
}

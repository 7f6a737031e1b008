/*
 * Answers two device questions before audio opens: which mono 16-bit rate the microphone accepts,
 * and whether a Bluetooth headset or A2DP link is connected. Both are stateless static checks that
 * query the platform on every call.
 */
package com.lorvalio.ysmplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

/**
 * Device checks the recorders make before they open audio.
 */
public class FlyMediaUtils {
	private static final String TAG = "FlyMediaUtils";
	/**
	 * Tried in this order, highest first, so the first supported rate below the wanted one is also
	 * the highest such rate.
	 */
	private static final int[] SAMPLE_RATES = {44100, 22050, 16000, 11025, 8000};

	/**
	 * The wanted rate if the microphone records at it, else the highest common rate below it that
	 * it records at; the wanted rate when none does.
	 */
	public static int findBestFitAudioSampeRate(int wantedRate) {
		if (canRecordAt(wantedRate)) {
			return wantedRate;
		}
		// E.g. with 16000 wanted and unsupported, 44100 and 22050 are skipped because they are not
		// below it, 16000 is skipped as equal, and 11025 is tried next.
		for (int rate : SAMPLE_RATES) {
			if (rate < wantedRate && canRecordAt(rate)) {
				Log.i(TAG, "Sample rate " + wantedRate + " not supported, using " + rate);
				return rate;
			}
		}
		return wantedRate;
	}

	private static boolean canRecordAt(int rate) {
		// getMinBufferSize returns a negative error code for a rate the hardware rejects, so a
		// positive size counts as support.
		return AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	/** True when a Bluetooth headset or A2DP device is connected, so audio goes the call route. */
	public static boolean isBluetoothConnected() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				return false;
			}
			return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
					|| adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
		} catch (Exception e) {
			Log.w(TAG, "isBluetoothConnected: " + e.getMessage());
			return false;
		}
	}
}

/*
 * Pulls 16-bit PCM from an IFlyMediaDataProvider and writes it to a streaming AudioTrack on a
 * thread of its own. Calls go in order: initPlayer builds the track for a format, then startPlay
 * starts the thread. stopPlay only clears a flag; the thread then pauses and flushes the track and
 * posts stop. The flags are volatile because the caller's thread sets them while the play thread
 * reads them.
 */
package com.lorvalio.ysmplayer.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

/**
 * Plays the PCM its data provider hands out on an AudioTrack, on its own thread. Posts sender-12
 * status messages: 1 start, 2 stop.
 */
public class FlyAudioPlayer implements Runnable {
	private static final String TAG = "FlyAudioPlayer";

	private final Handler messageHandler;
	private final IFlyMediaDataProvider dataProvider;
	private AudioTrack audioTrack = null;
	private int sampleRate = 44100;
	private int channelNumber = 2;
	private int bufferSize = 0;
	private float volume = 1.0f;
	private volatile boolean playerRunning = false;
	/**
	 * playerRunning keeps the loop going; threadRunning stays true until the thread has flushed,
	 * so isRunning also covers the time after stopPlay.
	 */
	private volatile boolean threadRunning = false;
	private volatile boolean playerPaused = false;
	/**
	 * Bytes the track accepted in the current run; only the play thread writes it.
	 */
	private long bytesWritten = 0;

	public FlyAudioPlayer(Handler handler, IFlyMediaDataProvider provider) {
		messageHandler = handler;
		dataProvider = provider;
	}

	/** Opens the output for this format; the buffer holds at least 100 ms. */
	public boolean initPlayer(int sampleRate, int channelNumber) {
		// Releasing the track while the thread still writes to it would break playback, so a new
		// init waits until the thread has ended.
		if (isRunning()) {
			Log.w(TAG, "initPlayer: still running!");
			return false;
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		this.sampleRate = sampleRate;
		this.channelNumber = channelNumber;
		int channelConfig = channelNumber > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (minSize <= 0) {
			Log.e(TAG, "Unsupported format: " + sampleRate + " Hz, " + channelNumber + " ch");
			return false;
		}
		// At least 100 ms of sound: e.g. 44100 Hz stereo gives 44100*2*2/10 = 17640 bytes, used
		// when the platform minimum is smaller.
		bufferSize = Math.max(minSize, sampleRate * channelNumber * 2 / 10);
		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "AudioTrack: " + e.getMessage());
			return false;
		}
		// The constructor can return an unusable track instead of throwing, so its state is
		// checked too.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			audioTrack.release();
			audioTrack = null;
			return false;
		}
		// Applies a volume that was set before this track existed.
		audioTrack.setStereoVolume(volume, volume);
		return true;
	}

	public void startPlay() {
		if (isRunning() || audioTrack == null) {
			return;
		}
		// Set here rather than in run, so isRunning is already true when this method returns.
		playerRunning = true;
		playerPaused = false;
		threadRunning = true;
		new Thread(this).start();
	}

	/**
	 * Returns at once; the thread sees the flag after its current write or 10 ms sleep.
	 */
	public void stopPlay() {
		playerRunning = false;
	}

	public void pause() {
		playerPaused = true;
		if (audioTrack != null && playerRunning) {
			audioTrack.pause();
		}
	}

	public void resume() {
		playerPaused = false;
		if (audioTrack != null && playerRunning) {
			audioTrack.play();
		}
	}

	public boolean isRunning() {
		return playerRunning || threadRunning;
	}

	/** Output volume, 0 (silent) to 1. */
	public void setVolume(float volume) {
		this.volume = volume;
		if (audioTrack != null) {
			audioTrack.setStereoVolume(volume, volume);
		}
	}

	/** Milliseconds of sound the output buffer holds. */
	public int getBufferTime() {
		// E.g. 17640 bytes at 44100 Hz stereo: 17640*1000/176400 = 100 ms; before initPlayer the
		// result is 0.
		return bufferSize * 1000 / (sampleRate * channelNumber * 2);
	}

	/**
	 * Bytes of sound handed to the output that are not heard yet: the output buffer, or with
	 * addProgress the bytes written less those played so far.
	 */
	public int getBytesToIgnore(boolean addProgress) {
		if (!addProgress || audioTrack == null) {
			return bufferSize;
		}
		// The head counts frames as an int that can wrap, so it is read as unsigned and turned
		// into bytes; e.g. 1000 bytes written with the head at 200 stereo frames leaves 1000 - 800
		// = 200.
		long played = (audioTrack.getPlaybackHeadPosition() & 0xffffffffL) * channelNumber * 2;
		return (int) Math.max(0, bytesWritten - played);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		// Half the buffer per request, rounded down to a multiple of 4 so a stereo 16-bit frame is
		// never split; e.g. 17640/2 = 8820 stays 8820.
		int chunkSize = (bufferSize / 2) & ~3;
		bytesWritten = 0;
		audioTrack.play();
		notifyStatusChange(1);
		while (playerRunning) {
			// While paused nothing is pulled, so the provider keeps its data; no data makes the
			// loop sleep 10 ms instead of spinning.
			byte[] data = playerPaused ? null : dataProvider.getAudioData(chunkSize);
			if (data == null || data.length == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			int written = audioTrack.write(data, 0, data.length);
			// A negative result is an error code: it is logged, not counted, and the loop goes on.
			if (written < 0) {
				Log.e(TAG, "AudioTrack write failed: " + written);
			} else {
				bytesWritten += written;
			}
		}
		// Pause then flush drops what the track still holds, so a stop is heard at once instead of
		// playing out the buffer.
		audioTrack.pause();
		audioTrack.flush();
		// Both flags are cleared only after the flush, so initPlayer cannot release the track
		// while it is still in use.
		playerRunning = false;
		threadRunning = false;
		notifyStatusChange(2);
		Log.i(TAG, "Player thread exit.");
	}

	private void notifyStatusChange(int type) {
		if (messageHandler != null) {
			FlyMediaStatusMessage msg = new FlyMediaStatusMessage(12);
			msg.setMessageType(type);
			Message message = messageHandler.obtainMessage();
			message.obj = msg;
			messageHandler.sendMessage(message);
		}
	}
}

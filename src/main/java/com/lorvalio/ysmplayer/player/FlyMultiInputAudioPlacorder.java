/*
 * Plays PCM music pulled from a data provider through an AudioTrack while recording the
 * microphone, echoes the mic to a second mono AudioTrack, and hands both streams to a
 * FlyMultiInputMixer, which mixes them and AAC-encodes the result for the compressed data
 * receiver. initPlayer (or initRecorder) must run before startRecording, which starts the mixer
 * and a player thread. That thread opens the music track and, unless an external mic provider is
 * set, starts a recorder thread; it then loops writing music and draining the mixer. Both threads
 * loop while playerRunning is true, so stopRecording only clears that flag, and each thread
 * releases its own audio objects on exit.
 */
package com.lorvalio.ysmplayer.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.FlyMediaUtils;
import com.lorvalio.ysmplayer.IFlyMediaPlayerCallback;
import com.lorvalio.ysmplayer.recorder.IFlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyMediaCompressedDataReceiver;

import java.util.Arrays;

/**
 * Play local audio back and record mic audio mixed with it
 * 
 */
public class FlyMultiInputAudioPlacorder implements Runnable,
		IFlyAudioRecorder, IFlyMediaPlayerCallback {
	private final String TAG = FlyMultiInputAudioPlacorder.class.getName();

	/**
	 * Set by startRecording and cleared by stopRecording or by a startup failure in either thread;
	 * both worker loops run while it stays true.
	 */
	private boolean playerRunning = false;
	/**
	 * True from the start to the end of run(), so isRunning stays true until the player thread has
	 * released its track.
	 */
	private boolean threadRunning = false;
	private AudioTrack audioTrack = null;

	/**
	 * Opened in startRecorder, then stopped and released by the recorder thread when its loop
	 * ends.
	 */
	private AudioRecord audioRecorder = null;
	/**
	 * Mono track that plays back each mic block as soon as it is read.
	 */
	private AudioTrack audioTrackForRecorder = null;// for recorder player
	private FlyMultiInputMixer mixer = null;

	private int aacBitrate = 192 * 1000;
	private int recorderSampleRate = 44100;
	private int channelFormat = AudioFormat.CHANNEL_OUT_STEREO;
	private int audioTrackChannelNumber = 2;
	/**
	 * Bytes; sizes both AudioTrack buffers and sets the initial mic skip in recorderRun.
	 */
	private int audioPlayerBufferSize = 0;
	/**
	 * Bytes per AudioRecord buffer, multiplied by bufCount when the recorder is created.
	 */
	private int audioRecorderBufferSize = 0;
	private int bufCount = 2;// if it's more than 1, it's double or triple
								// buffer.

	private int skipRecordBytes = 0;
	/**
	 * the media data buffer to be filled into audio track
	 */
	private byte[] playerFillBuffer = null;
	/**
	 * 2048 bytes, i.e. 1024 mono 16-bit samples per mic read.
	 */
	private byte[] recorderReadBuffer = null;
	private Handler messageHandler = null;

	private IFlyMediaDataProvider2 musicDataProvider = null;
	/**
	 * When set, startRecorder opens no AudioRecord and starts no recorder thread.
	 */
	private IFlyMediaDataProvider2 micDataProvider = null;
	private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;

	/**
	 * Play local audio back and record local audio mixed with it
	 * 
	 * @param handler
	 *            receives the status messages
	 * @param musicDataProvider
	 *            source of the music to play back
	 * @param dataReceiver
	 *            receives the encoded audio, must be an
	 *            IFlyMediaCompressedDataReceiver
	 */
	public FlyMultiInputAudioPlacorder(Handler handler,
			IFlyMediaDataProvider2 musicDataProvider,
			com.lorvalio.ysmplayer.recorder.IFlyMediaDataReceiver dataReceiver) {
		this.messageHandler = handler;
		this.musicDataProvider = musicDataProvider;
		this.compressedDataReceiver = (IFlyMediaCompressedDataReceiver)dataReceiver;
	}

	public void setDataProvider(IFlyMediaDataProvider2 dataProvider) {
		this.musicDataProvider = dataProvider;
	}
	
	public void setMicDataProvider(IFlyMediaDataProvider2 dataProvider) {
		this.micDataProvider = dataProvider;
	}

	public void setAudioBitrate(int bitrate) {
		aacBitrate = bitrate;
	}

	/**
	 * Init player and recorder.
	 * 
	 * @param channelCount
	 *            the number of the audio track channels
	 * @return false if the mixer or the recorder buffer size could not be set up
	 */
	public boolean initPlayer(int channelCount) {
		// A new mixer is created on each call, so this must run before startRecording, which
		// starts it.
		mixer = new FlyMultiInputMixer(compressedDataReceiver);
		if (!mixer.initMixer()) {
			Log.e(TAG, "Mixer init failed!");
			return false;
		}
		
		int bufSize = 0;
		audioTrackChannelNumber = channelCount;
		if (channelCount > 1) {
			channelFormat = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			channelFormat = AudioFormat.CHANNEL_OUT_MONO;
		}
		Log.i(TAG, "initPlayer: channelNumber=" + audioTrackChannelNumber
				+ ", sampleRate=" + recorderSampleRate);
		// 20 ms of 16-bit PCM: with 2 channels at 44100 Hz, 2 * 1764000 / 1000 = 3528 bytes; the
		// platform minimum wins if it is larger.
		bufSize = audioTrackChannelNumber * (recorderSampleRate * 2 * 20)
				/ 1000;

		int minSize = AudioTrack.getMinBufferSize(recorderSampleRate,
				channelFormat, AudioFormat.ENCODING_PCM_16BIT);
		audioPlayerBufferSize = Math.max(bufSize, minSize);
		Log.i(TAG, String.format(
				"AudioTrack: minSize=%d, audioTrackBufSize=%d, ch=%d", minSize,
				audioPlayerBufferSize, channelCount));

		bufSize = AudioRecord.getMinBufferSize(recorderSampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// -1 and -2 are AudioRecord.ERROR and ERROR_BAD_VALUE, returned when the parameters are
		// unsupported.
		if (-2 == bufSize || -1 == bufSize) {
			return false;
		}
		minSize = bufSize;
		audioRecorderBufferSize = Math.max(2048, minSize);
		Log.i(TAG, String.format("AudioRecorder: minSize=%d, finalSize=%d",
				minSize, audioRecorderBufferSize));

		// The music block holds one 2048-byte slice per channel, so it carries the same 1024
		// frames as one full mic read (4096 bytes for stereo).
		recorderReadBuffer = new byte[2048];
		playerFillBuffer = new byte[recorderReadBuffer.length
				* channelCount];

		return true;
	}

	/**
	 * Create audio recorder player
	 * 
	 * @return false if no audio source could be opened
	 */
	private boolean startRecorder() {
		int audioSource = MediaRecorder.AudioSource.MIC;
		// A leftover recorder is released first, so only one AudioRecord is held at a time.
		if (audioRecorder != null) {
			// stop the previous audio recorder and player
			Log.w(TAG, "initRecorder: already initialized! force release.");
			audioRecorder.release();
			audioRecorder = null;
		}

		Log.i(TAG, "startRecorder");
		
		// Returning here skips both the AudioRecord and the recorder thread.
		if(micDataProvider != null) {
			//use external mic data provider
			Log.i(TAG, "Use external mic data provider!");
			return true;
		}

		// init audio recorder
		try {
			// Tries the MIC source first; a constructor exception or an uninitialized state leaves
			// audioRecorder null for the fallback below.
			int sampleRate = recorderSampleRate;
			int channelCount = AudioFormat.CHANNEL_IN_MONO;
			int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
			int bufferSize = bufCount * audioRecorderBufferSize;
			audioRecorder = new AudioRecord(audioSource, sampleRate,
					channelCount, encodingFormat, bufferSize);
			if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "create AudioRecord failed with mic: "
						+ audioRecorder.getState());
				audioRecorder.release();
				audioRecorder = null;
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "startRecorder::Open MIC failed: " + e.getMessage());
			audioRecorder = null;
		}
		try {
			// Falls back to the CAMCORDER source with the same settings; failing here too makes
			// startRecorder return false.
			if (audioRecorder == null) {
				int sampleRate = recorderSampleRate;
				int channelCount = AudioFormat.CHANNEL_IN_MONO;
				int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
				int bufferSize = bufCount * audioRecorderBufferSize;
				audioSource = MediaRecorder.AudioSource.CAMCORDER;
				audioRecorder = new AudioRecord(audioSource, sampleRate,
						channelCount, encodingFormat, bufferSize);
				if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.e(TAG, "create AudioRecord failed with camorder: "
							+ audioRecorder.getState());
					audioRecorder.release();
					audioRecorder = null;
					return false;
				}
			}

		} catch (IllegalArgumentException e) {
			Log.e(TAG, "startRecording::Open CamOrder failed: " + e.getMessage());
			return false;
		}

		// start record and play
		Runnable recorderTask = new Runnable() {

			@Override
			public void run() {
				recorderRun();
			}

		};
		// The recorder runs on its own thread, so mic reads block independently of the music
		// writes.
		Thread recThread = new Thread(recorderTask);
		recThread.start();

		return true;
	}

	@Override
	public boolean isRunning() {
		// Stays true after stopRecording until run() finishes cleanup, which keeps startRecording
		// from launching a second thread too early.
		return playerRunning || threadRunning;
	}

	public long getPlayerTimestamp() {
		return musicDataProvider.getAudioTimestamp();
	}

	/**
	 * Writing audio data to the audio track and try to mix it to AAC encoder
	 */
	public void run() {
		threadRunning = true;
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Bluetooth output goes to the voice-call stream and other output to the music stream; a
		// rejected configuration clears playerRunning, so the loop below is skipped.
		try {
			if (FlyMediaUtils.isBluetoothConnected()) {
				audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
						recorderSampleRate, channelFormat,
						AudioFormat.ENCODING_PCM_16BIT, audioPlayerBufferSize,
						AudioTrack.MODE_STREAM);
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						recorderSampleRate, channelFormat,
						AudioFormat.ENCODING_PCM_16BIT, audioPlayerBufferSize,
						AudioTrack.MODE_STREAM);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			playerRunning = false;
		}

		// The recorder is started only after the music track exists, and if it fails the whole
		// session stops.
		if(playerRunning ) {
			if(!startRecorder()) {
				playerRunning = false;
				Log.e(TAG, "startRecorder failed!");
			}

		}

		// The start status is posted even when setup failed; in that case the stop status follows
		// right after cleanup.
		notifyRecorderStatusChange(1, 0);
		if (audioTrack != null) {
			audioTrack.play();
		}
		while (playerRunning) {
			// While the track is paused, neither music nor mic data reaches the mixer, so the loop
			// only sleeps.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				// write data to AudioTrack
				if (!fillBuffer(audioTrack)) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						Log.w(TAG, e.getMessage());
					}
				} else {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Log.w(TAG, e.getMessage());
					}
				}
				
				// Encodes whatever full blocks both buffers now hold; mixing and encoding run on
				// this thread, not on the recorder's.
				mixer.processData(false);
			} else {
				// not playing
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.w(TAG, e.getMessage());
				}
			}

		}

		// The stopping flag lowers the threshold to a few bytes, so partial blocks left in both
		// buffers are encoded before the encoder is closed.
		mixer.processData(true);
		mixer.stop();
		if (audioTrack != null) {
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.release();
		}
		audioTrack = null;

		threadRunning = false;
		notifyRecorderStatusChange(2, 0);
		Log.i(TAG, "player thread exit.");
	}

	/**
	 * Fill the audio track buffer
	 * 
	 * @param track
	 *            the audio track to write to
	 * @return always true
	 */
	private boolean fillBuffer(AudioTrack track) {
		int writtenBytes = 0;
		int got = musicDataProvider.getAudioData(playerFillBuffer, 0,
				playerFillBuffer.length);
		final int requestedSize = playerFillBuffer.length;
		int writeSize = got;
		if (got < requestedSize) {
			//not enough data, fill blank
			Arrays.fill(playerFillBuffer, got < 0 ? 0 : got, requestedSize, (byte) 0);
			writeSize = requestedSize;
		}
		
		if(got > 0 && got != requestedSize) {
			Log.w(TAG, "Wanted size: " + requestedSize + " not equal return: " + got);
		}

		writtenBytes = track.write(playerFillBuffer, 0, writeSize);
		if (writtenBytes == AudioTrack.ERROR_INVALID_OPERATION
				|| writtenBytes == AudioTrack.ERROR_BAD_VALUE) {
			Log.e(TAG, "Music write data failed: " + writtenBytes);
		}

		// The full padded block goes to the mixer whatever the track write returned.
		mixer.offerMusicData(playerFillBuffer, 0, playerFillBuffer.length);

		return true;
	}

	/**
	 * Run the audio recorder and player
	 */
	private void recorderRun() {

		// Mic blocks are echoed but kept out of the mixer until this many bytes have been read;
		// with a 3528-byte track buffer that is 1764 bytes, so one full 2048-byte read is skipped.
		skipRecordBytes = audioPlayerBufferSize / 2;
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		int writtenBytes = 0;
		int readSize = 0;
		try {
			// The mono echo track uses the same Bluetooth stream choice as the music track.
			if (FlyMediaUtils.isBluetoothConnected()) {
				this.audioTrackForRecorder = new AudioTrack(
						AudioManager.STREAM_VOICE_CALL, recorderSampleRate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, audioPlayerBufferSize,
						AudioTrack.MODE_STREAM);
			} else {
				this.audioTrackForRecorder = new AudioTrack(
						AudioManager.STREAM_MUSIC, recorderSampleRate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, audioPlayerBufferSize,
						AudioTrack.MODE_STREAM);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			playerRunning = false;
		}

		try {
			// If the echo track could not be created, play() throws here, and the catch clears
			// playerRunning, ending both threads.
			this.audioTrackForRecorder.play();
			audioRecorder.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "startRecording failed: " + e.getMessage());
			playerRunning = false;
		}
		while (playerRunning) {
			try {
				readSize = audioRecorder.read(recorderReadBuffer, 0,
						recorderReadBuffer.length);
				// On a read error the loop waits a second and retries rather than exiting.
				if (readSize == AudioRecord.ERROR_BAD_VALUE
						|| readSize == AudioRecord.ERROR_INVALID_OPERATION) {
					Log.w(TAG, "Audio recorder read error: " + readSize);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// ignore interrupt
					}
					continue;
				}
				// Every successful read is echoed, including blocks that are skipped or read while
				// paused.
				writtenBytes = this.audioTrackForRecorder.write(
						recorderReadBuffer, 0, readSize);
				if (writtenBytes == AudioTrack.ERROR_INVALID_OPERATION
						|| writtenBytes == AudioTrack.ERROR_BAD_VALUE) {
					Log.e(TAG, "write data failed: " + writtenBytes);
				}

				if (skipRecordBytes > 0) {
					skipRecordBytes -= readSize;
					continue;
				}
				
				// While the music track is paused, mic blocks are dropped instead of queued.
				if (!isPaused()) {
					mixer.offerMicData(recorderReadBuffer, 0, readSize);
				}
			} catch (Exception e) {
				Log.e(TAG, "recorder exception: " + e.getMessage());
				e.printStackTrace();
			}
		}//end of the recorder while
		
		// Cleanup runs here on the recorder thread once playerRunning goes false.
		try {
			if (audioRecorder != null) {
				audioRecorder.stop();
			}
		} catch (Exception e) {
			Log.e(TAG, "Stop audio recorder exception: " + e.getMessage());
		}
		if(audioRecorder != null) {
			audioRecorder.release();
		}
		audioRecorder = null;
		if (audioTrackForRecorder != null) {
			audioTrackForRecorder.pause();
			audioTrackForRecorder.flush();
			audioTrackForRecorder.release();
		}
		audioTrackForRecorder = null;
		Log.i(TAG, "recorder thread exit.");
	}

	private void notifyRecorderStatusChange(int status, int errorCount) {
		if (messageHandler != null) {
			// Posted with status 1 when run starts and 2 when it exits; both callers pass an
			// errorCount of 0.
			FlyMediaStatusMessage msg = new FlyMediaStatusMessage(2);
			msg.setMessageType(status);
			msg.setIntValue(errorCount);
			Message handlerMsg = messageHandler.obtainMessage();
			handlerMsg.obj = msg;
			messageHandler.sendMessage(handlerMsg);
		}
	}

	private void notifyPlayerStatusChange(int status, int errorCount,
			int senderTag) {
		if (messageHandler != null) {
			// Relays player callbacks: playerStart sends 1, playerStop sends 2, and playerError
			// sends 3 with its what code as the int value.
			FlyMediaStatusMessage msg = new FlyMediaStatusMessage(12);
			msg.setSenderTag(senderTag);
			msg.setMessageType(status);
			msg.setIntValue(errorCount);
			Message handlerMsg = messageHandler.obtainMessage();
			handlerMsg.obj = msg;
			messageHandler.sendMessage(handlerMsg);
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public boolean startRecording() {
		if(isRunning()) {
			return true;
		}
		
		// mixer and playerFillBuffer are created by initPlayer, so that must have run; the
		// encoder's buffer size is one music block.
		if (!mixer.start(recorderSampleRate, audioTrackChannelNumber,
				aacBitrate, playerFillBuffer.length)) {
			Log.e(TAG, "AAC encoder open file failed!");
			return false;
		}
		
		playerRunning = true;
		new Thread(this).start();

		return true;
	}

	@Override
	public void stopRecording() {
		if(!playerRunning) {
			return;
		}
		
		// Both threads see this on their next loop pass and release their own audio objects, so
		// this call returns before cleanup is done.
		playerRunning = false;
	}

	@Override
	public boolean pause() {
		// Pauses only the music track; the mic keeps recording and echoing, but isPaused then
		// keeps mic data out of the mixer.
		if (playerRunning && !isPaused()) {
			audioTrack.pause();
		}
		return true;
	}

	@Override
	public void resume() {
		if (playerRunning && isPaused()) {
			// Keeps the next 2048 bytes of mic data out of the mixer after resuming.
			skipRecordBytes = recorderReadBuffer.length;
			audioTrack.play();
		}
	}

	public boolean isPaused() {
		// A missing track counts as not paused.
		if (null == audioTrack) {
			return false;
		}
		return AudioTrack.PLAYSTATE_PAUSED == audioTrack.getPlayState();
	}

	@Override
	public void setChannelNumber(int channelCount) {
		Log.e(TAG, "setChannelNumber not implemented!");
	}

	@Override
	public void setSampleRate(int sampleRate) {
		Log.i(TAG, "setSampleRate: " + sampleRate);
		// Read by initPlayer, startRecording and both threads, so it should be set before
		// initPlayer.
		recorderSampleRate = sampleRate;
	}

	@Override
	public void setUseDoubleRecBuffer(int bufCount) {
		// Accepts 1 to 4; the count multiplies the AudioRecord buffer size.
		if (bufCount > 0 && bufCount < 5) {
			this.bufCount = bufCount;
		} else {
			Log.w(TAG, "Wrong buffer count: " + bufCount);
		}
	}

	@Override
	public boolean enableMicEcho(boolean enable) {
		Log.e(TAG, "enableMicEcho not implemented!");
		return false;
	}

	@Override
	public boolean isMicEchoEnabled() {
		Log.e(TAG, "isMicEchoEnabled not implemented!");
		return false;
	}

	@Override
	public void setVolume(int value) {
		Log.e(TAG, "setVolume not implemented!");
	}

	@Override
	public boolean initRecorder(int sampleRate) {
		recorderSampleRate = sampleRate;
		// Always uses two output channels.
		return initPlayer(2);
	}

	@Override
	public void playerStart(int senderTag) {
		Log.d(TAG, "playerStart(" + senderTag + ")");
		notifyPlayerStatusChange(1, 0, senderTag);
	}

	@Override
	public void playerStop(int senderTag) {
		Log.d(TAG, "playerStop(" + senderTag + ")");
		notifyPlayerStatusChange(2, 0, senderTag);

	}

	@Override
	public void playerError(int senderTag, int what, String info) {
		Log.w(TAG, "playerError(" + senderTag + "): " + info);
		notifyPlayerStatusChange(3, what, senderTag);
	}

}

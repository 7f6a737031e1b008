/*
 * Mixes a music file and a voice file through FlyMixerAdaptor, either playing the mix live through
 * FlyAudioPlayer (play mode) or encoding it to a file with a timeline (mix mode). initMixer must
 * run before any other call, because every control method uses the adaptor and player it creates.
 * The adaptor reports status as Handler messages that handleMessage turns into listener events. In
 * play mode, handleMessage also starts the player on the mixer's start message. runningFlag,
 * pauseFlag and mixerMode are shared between the public controls and handleMessage; stopInternally
 * is the single place that stops the engines and resets the mode.
 */
package com.lorvalio.ysmplayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.mixer.FlyMixerAdaptor;
import com.lorvalio.ysmplayer.player.FlyAudioPlayer;

/**
 * 用于多音频文件混音。
 * 
 */
public class MultiFileAudioMixer implements Handler.Callback {
	protected static final String STR_TEMP_AUDIO_FILENAME = "nofile.wav";
	protected static final String STR_TEMP_VIDEO_FILENAME = "v_nofile.avi";
	/**
	 * The same channel count and sample rate are given to both the adaptor output and the player,
	 * so the mixed data matches what the player expects.
	 */
	protected static final int PLAYER_CHANNEL_NUMBER = 2;
	protected static final int PLAYER_SAMPLE_RATE = 44100;

	protected static final int MIXER_MODE_UNKNOWN = 0;
	protected static final int MIXER_MODE_PLAY = 1;
	protected static final int MIXER_MODE_MIX = 2;

	/**
	 * The tag is taken from the instance's own string, so log lines from different mixers can be
	 * told apart.
	 */
	protected final String TAG = this.toString();
	protected Handler messageHandler = null;
	protected FlyMixerAdaptor mixerAdaptor = null;
	protected FlyAudioPlayer audioPlayer = null;
	protected int videoEnabled = 0;
	protected IFlyMediaCallback statusCallback = null;
	protected int mixerMode = MIXER_MODE_UNKNOWN;
	protected boolean runningFlag = false;
	protected boolean pauseFlag = false;

	public static final int EFFECT_NONE = 0;
	public static final int EFFECT_ECHO = 1;
	public static final int EFFECT_CHORUS = 2;
	public static final int EFFECT_REVERB = 3;

	public static final int EFFECT_PRESET_NONE = -1;
	public static final int EFFECT_PRESET_SMALL = 0;
	public static final int EFFECT_PRESET_MIDDLE = 1;
	public static final int EFFECT_PRESET_LARGE = 2;

	public MultiFileAudioMixer() {
		// The Handler binds to the Looper of the constructing thread, so the mixer must be created
		// on a thread with a Looper, and status messages are handled on that thread.
		messageHandler = new Handler(this);
	}

	public boolean initMixer() {
		// 初始化Mixer-Adaptor
		mixerAdaptor = new FlyMixerAdaptor(messageHandler, null);
		// The output format is set before the adaptor's initMixer, so it is in place when the
		// mixer initialises.
		mixerAdaptor.setOutputChannelNumberAndSampleRate(
				PLAYER_CHANNEL_NUMBER, PLAYER_SAMPLE_RATE);
		if (!mixerAdaptor.initMixer())
			return false;

		// 初始化音频播放器
		audioPlayer = new FlyAudioPlayer(messageHandler, mixerAdaptor);
		// The player is given the adaptor as its data source; if the adaptor failed to init,
		// initMixer returns before this point and audioPlayer stays null.
		if (!audioPlayer.initPlayer(PLAYER_SAMPLE_RATE, PLAYER_CHANNEL_NUMBER))
			return false;

		// 将播放器的ignore字节数设置给Mixer
		mixerAdaptor.setAudioIgnoreBytes(audioPlayer.getBytesToIgnore(false));
		// Success is reported only after the player's ignore-byte count has been passed to the
		// mixer.
		return true;
	}

	public void destroyMixer() {
		// Only the adaptor is released here; the player is stopped only through stopInternally.
		if (mixerAdaptor != null)
			mixerAdaptor.destroyMixer();
	}

	/**
	 * 设置状态回调
	 * 
	 * @param cb
	 *            回调接口。
	 */
	public void setStatusChangeListener(IFlyMediaCallback cb) {
		statusCallback = cb;
	}

	/**
	 * 设置编码方式
	 * 
	 * @param enabled
	 *            <b>true</b>: 强制软件编码；<b>false:</b>:留给SDK选择。
	 */
	public void setForceUsingSoftwareAudioEncoder(boolean enabled) {
		// This has no effect before initMixer has created the adaptor.
		if (mixerAdaptor != null)
			mixerAdaptor.forceUsingSoftwareAudioEncoder(enabled);
	}

	/**
	 * 判断是否运行中
	 * 
	 * @return True-运行中，False-其他状态。
	 */
	public boolean isRunning() {
		return runningFlag;
	}

	/**
	 * 跳转到指定位置。
	 * 
	 * @param seekTo
	 *            目标位置。
	 */
	public void seekTo(long seekTo) {
		// Seeks are dropped unless a play or mix session is running.
		if (runningFlag)
			mixerAdaptor.seekTo(seekTo);
	}

	/**
	 * 查询是否已暂停。
	 * 
	 * @return True-已暂停，False-其他状态。
	 */
	public boolean isPaused() {
		return pauseFlag;
	}

	/**
	 * 暂停播放。
	 */
	public void pause() {
		if (!runningFlag)
			return;

		// Pause and resume act only in play mode; while mixing to a file they are silent no-ops
		// and pauseFlag stays false.
		if (mixerMode == MIXER_MODE_PLAY) {
			audioPlayer.pause();
			mixerAdaptor.pause();
			pauseFlag = true;
		}
	}

	/**
	 * 恢复之前播放的文件。
	 */
	public void resume() {
		if (!runningFlag)
			return;

		if (mixerMode == MIXER_MODE_PLAY) {
			audioPlayer.resume();
			mixerAdaptor.resume();
			pauseFlag = false;
		}
	}

	/**
	 * 设置音量。
	 * 
	 * @param streamIndex
	 *            流索引。
	 * @param volume
	 *            音量百分比：0-静音；100-原音量。
	 * @return 操作结果
	 */
	public int setVolume(int streamIndex, int volume) {
		return mixerAdaptor.setVolume(streamIndex, volume);
	}

	public boolean setAudioEffect(int effectId, int presetId) {
		return mixerAdaptor.setAudioEffect(effectId, presetId);
	}

	/**
	 * 设置人声（Voice流）的播放偏移。
	 * 
	 * @param offsetInMilliSeconds
	 *            偏移毫秒数。
	 */
	public void setVoiceOffsetInMilliSeconds(int offsetInMilliSeconds) {
		mixerAdaptor.setVoiceOffsetInMilliSeconds(offsetInMilliSeconds);
	}

	/**
	 * 仅播放音频文件。
	 * 
	 * @param musicStream
	 *            伴奏音频文件路径。
	 * @param voiceStream
	 *            人声音频文件路径。
	 * 
	 * @return True-启动成功，False-启动失败。
	 */
	public boolean startPlay(String musicStream, String voiceStream) {
		if (runningFlag) {
			Log.e(TAG, "Already running!");
			return false;
		}

		// 启动MixerAdaptor
		mixerMode = MIXER_MODE_PLAY;
		// The mode is set before the adaptor starts, so the start message handled later knows to
		// start the player; if the start fails, the mode stays at play.
		if (!mixerAdaptor.startPlay(musicStream, voiceStream))
			return false;
		
		// 播放器在收到混音器启动消息时启动
		runningFlag = true; // 此处将运行标志置为true.
		// The player is not started yet; it starts when the mixer's start message reaches
		// handleMessage.
		return true;
	}

	/**
	 * 混音、编码并保存到文件。
	 * 
	 * @param timeLineFilePath
	 *            时间轴文件路径。
	 * @param musicStream
	 *            伴奏音频文件路径。
	 * @param voiceStream
	 *            人声音频文件路径。
	 * 
	 * @return True-启动成功，False-启动失败。
	 */
	public boolean saveToFile(String timeLineFilePath, String musicStream, String voiceStream) {
		if (runningFlag) {
			Log.e(TAG, "Already running!");
			return false;
		}

		// 启动MixerAdaptor
		mixerMode = MIXER_MODE_MIX;
		// In mix mode no player is involved; the adaptor encodes the timeline, music and voice
		// into the output on its own.
		if (!mixerAdaptor.saveToFile(timeLineFilePath, musicStream, voiceStream))
			return false;
		
		runningFlag = true; // 此处将运行标志置为true.
		return true;
	}

	/**
	 * 停止播放或混音。
	 */
	public void stop() {
		if (!runningFlag) {
			Log.e(TAG, "Not running!");
			return;
		}

		// 标记已停止
		runningFlag = false; // 此处将运行标志置为false.
		// Flags are cleared before the engines stop, so the stop message that follows sees
		// runningFlag false and does not stop them a second time.
		pauseFlag = false;
		stopInternally();
	}

	/**
	 * 返回时间戳
	 * 
	 * @return 时间戳。
	 */
	public long getAudioPts() {
		return mixerAdaptor.getAudioPts();
	}
	
	/**
	 * 停止当前混音
	 */
	protected void stopInternally() {
		// The player is only stopped in play mode, and the mode returns to unknown so later start
		// messages do not start the player.
		if (mixerMode == MIXER_MODE_PLAY)
			audioPlayer.stopPlay();
		
		mixerAdaptor.stop();
		mixerMode = MIXER_MODE_UNKNOWN;
	}
	
	/**
	 * 实现Handler回调接口
	 * 
	 * @param msg
	 *            待处理消息。
	 * 
	 * @return 操作结果。
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj instanceof FlyMediaStatusMessage) {
			Log.i(TAG, "handleMessage:" + msg.obj.toString());
			
			FlyMediaStatusMessage parameter = (FlyMediaStatusMessage) msg.obj;

			switch (parameter.getSenderId()) {
			// Only sender 14 is handled; other senders' status messages are consumed without
			// action.
			case 14:	// 混音器 Id
				// 混音器的状态消息
				switch (parameter.getMessageType()) {
				case 1:	// 启动
					// On the mixer's start message the player is started only in play mode, then
					// the listener is told.
					if (mixerMode == MIXER_MODE_PLAY) {
						// 启动播放器
						audioPlayer.startPlay();
					}
					// 通知回调启动消息
					if (statusCallback != null)
						statusCallback.engineStart();
					break;

				case 2:	// 停止
					// 如果控制类已主动停止，此处不再重复停止
					if (runningFlag) {
						// This path runs when the mixer stops by itself, for example at end of
						// data; a stop requested through stop() has already cleared runningFlag
						// and skips it.
						stopInternally();	
						runningFlag = false; // 本操作必须在stopInternally方法调用之后
					}
					
					// 通知回调停止消息
					if (statusCallback != null)
						statusCallback.engineStop();
					break;

				case 3:	// 错误
					// 通知回调错误消息
					if (statusCallback != null)
						statusCallback.engineError(parameter.getIntValue(),
								parameter.getStrValue());
					break;

				default:
					Log.e(TAG,
							"Message not implemented: "
									+ parameter.getMessageType());
				}

				break;

			default:
				break;
			}

			// Any FlyMediaStatusMessage counts as handled, even from an unknown sender or with an
			// unimplemented type.
			return true;
		}

		Log.e(TAG, "Unknown message received!");
		return false;
	}
}

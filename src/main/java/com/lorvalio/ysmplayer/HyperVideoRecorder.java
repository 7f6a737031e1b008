/*
 * Records camera video together with either a backing track played through FlySoxPlayer or, when
 * no track is given, solo, by driving one player and one FlyFileRecorder as a pair. Calls must go
 * initRecorder, then start, then optionally pause and resume, then stop or destoryRecorder; start
 * refuses to run until initRecorder has succeeded. Status from the two engines comes back through
 * PlayerStatusHandler and RecorderStatusHandler, which share the outer running and paused flags.
 * When either engine reports stop, its handler stops the other one. The outward stop event is
 * raised once the other engine is no longer running, and isStartEventNotified keeps it from firing
 * twice for one start.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.FilenameUtils;

import java.util.List;

/**
 * 用于录制伴奏音频与摄像头输入并生成视频文件。
 */
public class HyperVideoRecorder implements Handler.Callback {
	private static String TAG = HyperVideoRecorder.class.getName();
	
	/** 状态回调 */
	private IFlyMediaCallback statusCallback = null;
	
	/** 正在录制？ */
	private boolean recorderRunning = false;
	
	/** 已暂停？ */
	private boolean recorderPaused = false;
	
	/** 录制器已初始化？ */
	private boolean initialized = false;
	
	/** 强制使用软件视频编码 */
	private boolean useSoftwareEncodingOnVideo = false;
	
	/** 开始事件是否已经发出 */
	private boolean isStartEventNotified = false;

	/** 音频文件播放器 */
	private FlySoxPlayer filePlayer = null;
	
	/** 音视频文件录制器 */
	private FlyFileRecorder fileRecorder = null;	
	
	/** 是否录制播放器的音频到独立文件中 */
	private boolean recordPlayerAudio = false;
	
	/** 是否为独奏模式（没有伴奏） */
	private boolean soloRecording = false;
	
	/** 播放器状态回调 */
	private PlayerStatusHandler playerStatusHandler = new PlayerStatusHandler(this);
	
	/** 录制器状态回调 */
	private RecorderStatusHandler recorderStatusHandler = new RecorderStatusHandler(this);

	/**
	 * 构造函数，创建伴奏播放器与文件录制器。
	 * 
	 * @param activity 父Activity
	 * @param parent SurfaceView
	 * @param recordAudioStream 是否录制音频文件
	 */
	public HyperVideoRecorder(Activity activity, SurfaceView parent,
			boolean recordAudioStream) {
		// 是否录制播放器的音频到独立文件中
		recordPlayerAudio = recordAudioStream;
		
		// The player subclass is fixed here, and start() later casts filePlayer to
		// FlySoxPlayerWithOutput whenever recordPlayerAudio is true, so the two must keep
		// agreeing.
		if (recordPlayerAudio) {
			// 需要输出伴奏音频文件
			filePlayer = new FlySoxPlayerWithOutput(activity);
		}
		else {
			filePlayer = new FlySoxPlayer(activity);
		}
		
		// 文件录制器在Video模式录制文件
		fileRecorder = new FlyFileRecorder(1, parent, activity);
	}
	
	/**
	 * 是否启用软件滤镜
	 * 
	 * @param enabled <b>true</b>:启用；<b>false：</b>禁用。
	 */
	public void enableSoftwareFilter(boolean enabled) {
		fileRecorder.enableSoftwareFilter(enabled);
	}
	
	/**
	 * 初始化
	 * 
	 * @return 操作结果
	 */
	public boolean initRecorder(int previewMode) {
		// The player is initialised first; if it fails, the recorder is never touched and
		// initialized stays false, so start() will refuse to run.
		if (!filePlayer.initPlayer()) {
			// 初始化播放器失败
			return false;
		}
		
		// The player callback is registered only after a successful player init, so a failed init
		// leaves no handler attached.
		filePlayer.setStatusCallback(playerStatusHandler);
		
		// 需要时强制软件编码
		if (useSoftwareEncodingOnVideo)
			fileRecorder.setSoftwareEncode(true, false);

		// If hardware init fails, the recorder is retried with the same previewMode; if software
		// encoding was already forced, there is no second attempt.
		if (!fileRecorder.initRecorder(previewMode)) {
			// 录制器初始化失败
			if (useSoftwareEncodingOnVideo) {
				Log.e(TAG, "initRecorder(sw) failed, abort!");
				return false;
			}
			else {
				// 硬件编码失败，回退到软件编码
				Log.w(TAG, "initRecorder(hw) failed, try software encode.");
				// This fallback switches the recorder to software encoding without setting
				// useSoftwareEncodingOnVideo, so the forced flag still reflects only what the
				// caller asked for.
				fileRecorder.setSoftwareEncode(true, false);
				if (!fileRecorder.initRecorder(previewMode)) {
					// 录制器初始化失败
					Log.e(TAG, "initRecorder(sw) failed, abort!");
					return false;
				}
			}
		}

		// The recorder callback is attached only once one of the init attempts has succeeded.
		fileRecorder.setStatusCallback(recorderStatusHandler);
		
		initialized = true;
		return true;
	}

	/**
	 * 释放资源
	 */
	public void destoryRecorder() {
		// The flag is cleared before releasing the engines, so a later start() call fails at its
		// initialized check instead of using them.
		initialized = false;
		filePlayer.destroyPlayer();
		fileRecorder.destroyRecorder();
	}	

	/**
	 * 设置状态回调
	 * 
	 * @param cb 回调接口
	 */
	public void setStatusChangeListener(IFlyMediaCallback cb) {
		statusCallback = cb;
	}
	
	/**
	 * 强制Video Encoder使用软件编码
	 * @param isSoftwareEncode 是否启用软件编码
	 */
	public void setSoftwareVideoEncoding(boolean isSoftwareEncode) {
		Log.w(TAG, "Software encode: " + isSoftwareEncode);
		// This value is read only inside initRecorder, so it has effect only when set before that
		// call.
		this.useSoftwareEncodingOnVideo = isSoftwareEncode;
	}

	/**
	 * 判断是否正在录制
	 * 
	 * @return 如是，返回true
	 */
	public boolean isRunning() {
		return recorderRunning;
	}	
	
	/**
	 * 获取音频时间戳
	 */
	public long getAudioPts() {
		// With a backing track the player's timestamp is the clock, because the voice is recorded
		// against the music; solo recordings fall back to the recorder's own audio timestamp.
		if (soloRecording)
			return fileRecorder.getAudioPts();
		else
			return filePlayer.getAudioTimestamp();
	}
	
	/**
	 * 获取视频帧率
	 * 
	 * @return 帧率，FPS
	 */
	public int getVideoFps() {
		return fileRecorder.getVideoFps();		
	}
	
	/**
	 * 获取伴奏音频文件的文件名
	 * @param mp4FilePath mp4文件路径名称
	 * @return 伴奏音频文件名
	 */
	public String getBgmOutputName(String mp4FilePath) {
		// The result joins whatever the helpers return for the directory and base name with
		// ".bgm.wav"; if they give "/x/" and "take1", the name is "/x/take1.bgm.wav".
		String outDir = FilenameUtils.getFullPath(mp4FilePath);
		String pureFilename = FilenameUtils.getBaseName(mp4FilePath);
		return outDir + pureFilename + ".bgm.wav";
	}
	
	/**
	 * 启动或禁用麦克风耳返功能。
	 * 
	 * @param isEnable
	 *            <b>true</b>:耳返功能有效；<b>false</b>：无效。
	 *            
	 * @return <b>true</b>:操作成功；<b>false</b>：失败。
	 */
	public boolean enableMicEcho(boolean isEnable) {
		return fileRecorder.enableMicEcho(isEnable);
	}

	/**
	 * 查询是否已经启用耳返功能。
	 * 
	 * @return <b>true</b>:已启用；<b>false：</b>未启用。
	 */
	public boolean isMicEchoEnabled() {
		return fileRecorder.isMicEchoEnabled();
	}
	
	/**
	 * 设置录音采样率。
	 * 
	 * @param sampleRate 采样率，单位Hz
	 */
	public void setAudioRecorderSampleRate(int sampleRate) {
		fileRecorder.setAudioRecorderSampleRate(sampleRate);
	}
	
	/**
	 * 设置摄像头帧画面指定角度顺时针旋转
	 * 
	 * @param degree 角度：0,90,180,270。
	 */
	public void setScreenRotation(int degree) {
		fileRecorder.setScreenRotation(degree);
	}
	
	/**
	 * 设置模拟屏幕旋转
	 * @param isEnable 开关
	 * @param rotationInDegree 模拟旋转角度（顺时针）
	 */
	public void setSimulatedScreenRotation(boolean isEnable, int rotationInDegree) {
		fileRecorder.setSimulatedScreenRotation(isEnable, rotationInDegree);
	}
	
	/**
	 * 设置成宽屏、不裁剪的模式
	 */
	public void setWildScreenModeAndNoCrop() {
		fileRecorder.setWildScreenPortraitMode(true);
		fileRecorder.setCropOutputImage(false);
	}
	
	/**
	 * 启动屏幕预览。
	 * 
	 * @param previewMode 预览模式配置
	 * 
	 * @return 操作结果。
	 */
	public boolean startPreview(int previewMode) {
		return fileRecorder.startPreview(previewMode);
	}
	
	/**
	 * 设置背景音量。
	 * 
	 * @param volume
	 *            音量百分比。
	 */
	public void setMusicVolume(int volume) {
		filePlayer.setPlayerVolume(volume);
	}

	/**
	 * 设置麦克风音量。
	 * 
	 * @param volume
	 *            音量百分比。
	 */
	public void setMicVolume(int volume) {
		fileRecorder.setMicVolume(volume);
	}
	
	/**
	 * 设置伴奏音升降调。
	 * 
	 * @param level 音调级别
	 */
	public void setMusicPitchLevel(int level) {
		filePlayer.setPlayerPitchLevel(level);
	}

	/**
	 * 修改摄像头变焦倍率
	 * 
	 * @param val
	 *            0~maxzoom。
	 */
	public void changeCameraZoom(int val) {
		fileRecorder.changeCameraZoom(val);
	}

	/**
	 * 获取当前摄像头支持的最大变焦倍率
	 * 
	 * @return 倍率，0~maxzoom。
	 */
	public int getCameraMaxZoom() {
		return fileRecorder.getCameraMaxZoom();
	}

	/**
	 * 停止取景
	 */
	public void stopPreview() {
		fileRecorder.stopPreview();
	}
	
	/**
	 * 获取当前支持的视频特效滤镜列表。
	 * @return 滤镜列表。
	 */
	public List<String> getSupportedColorEffects() {
		return fileRecorder.getSupportedColorEffects();
	}
	
	/**
	 * 设置视频滤镜特效。
	 * 
	 * @param newColorEffect 滤镜描述。
	 */
	public void setColorEffect(String newColorEffect) {
		fileRecorder.setColorEffect(newColorEffect);
	}
	
	/**
	 * 设置为错误的UV颜色值。
	 * 
	 * @param isEnable 开关
	 */
	public void setWrongUVColor(boolean isEnable) {
		fileRecorder.setWrongUVColor(isEnable);
	}

	/**
	 * 获取视频显示控件
	 * @return SurfaceView
	 */
	public SurfaceView getVideoView(Point previewSize) {
		return filePlayer.getVideoView(previewSize);
	}
	
    public int getNumberOfAudioStreams() {
    	return filePlayer.getNumberOfAudioStreams();
    }
    
    public int getSelectedAudioStreamIndex() {
    	return filePlayer.getSelectedAudioStreamIndex();
    }
    
    public int selectAudioStream(int newStreamIndex) {
    	return filePlayer.selectAudioStream(newStreamIndex);
    }	

	
	/**
	 * 开始录制
	 * 
	 * @param audioFilePath 伴奏音频文件路径，为null时独奏录制
	 * @param videoStorageDir 视频文件输出路径
	 */
	public boolean start(String audioFilePath, String videoStorageDir) {
		if (!initialized) {
			Log.e(TAG, "Not initialized!");
			return false;
		}
		
		// A second start while running reports success without restarting either engine or
		// changing soloRecording.
		if (recorderRunning) {
			Log.w(TAG, "Recorder already running!");
			return true;
		}
		
		// A null track path means solo recording, and the recorder is told through its second
		// argument whether a backing track will accompany it.
		if (audioFilePath == null)
			this.soloRecording = true;
		else
			this.soloRecording = false;

		// 启动录制器
		if (!fileRecorder.start(videoStorageDir, !this.soloRecording)) {
			// On recorder failure the player has not been started and recorderRunning is still
			// false, so nothing needs to be undone.
			Log.e(TAG, "Start recorder failed!");
			return false; 
		}
		
		// In solo mode the recorder alone makes up the session, so it counts as running as soon as
		// the recorder has started.
		if (audioFilePath == null) {
			recorderRunning = true;
		}
		else {
			// 需要伴奏，启动播放器
			recorderRunning = false;
			if (recordPlayerAudio) {
				String outputAudioFile = getBgmOutputName(videoStorageDir);
				Log.i(TAG, "getBgmOutputName return: " + outputAudioFile);
				 // The backing-track output file name is derived from videoStorageDir through
				 // getBgmOutputName, and playback starts at position 0.
				 recorderRunning = ((FlySoxPlayerWithOutput)filePlayer).start(audioFilePath, outputAudioFile, 0);
			}
			else {
				recorderRunning = filePlayer.start(audioFilePath, 0);
			}

			// If the player fails to start, the recorder that was already started is stopped so
			// the two are not left half running.
			if (recorderRunning == false) {
				Log.e(TAG, "Start player failed!");
				if (!fileRecorder.stop()) {
					Log.w(TAG, "Stop recorder failed!");
				}
			}
		}
		
		return recorderRunning;
	}
	/**
	 * 停止录制
	 */
	public void stop() { 
		// Calling stop when not running is a logged no-op, so a stop after a failed start does
		// nothing.
		if (!recorderRunning) {
			Log.w(TAG, "Recorder not running!");
			return;
		}

		// 标记录制器已终止
		recorderRunning = false;
		// The flags are cleared before the engines are stopped, so their stop callbacks already
		// see a stopped session.
		recorderPaused = false;
		
		// 停止录制
		if (!fileRecorder.stop()) {
			Log.w(TAG, "Stop recorder failed!");
		}
		
		// 停止播放器
		if (!filePlayer.stop()) {
			Log.w(TAG, "Stop player failed!");
		}
	}
	
	/**
	 * 判断是否暂停
	 */
	public boolean isPaused() {
		return recorderPaused;
	}

	/**
	 * 暂停伴奏播放与录制
	 */
	public void pause() {
		// Neither pause nor resume checks recorderRunning; the paused flag follows these calls
		// even when nothing is recording.
		recorderPaused = true;
		filePlayer.pause();
		fileRecorder.pause();
	}

	/**
	 * 恢复伴奏播放与录制
	 */
	public void resume() {
		recorderPaused = false;
		// The sync timestamp is read while the player is still paused and is handed to the
		// recorder before the player resumes, so the recorder can align to where the music
		// stopped.
		fileRecorder.resume(filePlayer.getSyncTimestamp());
		filePlayer.resume();
	}	
	
	/**
	 * 输出START消息，提交给回调函数
	 */
	public void notifyStart() {
		if (statusCallback != null) {
			// The start flag is set only when a callback exists, so if no listener was set at
			// start, notifyStop later stays silent.
			isStartEventNotified = true;
			statusCallback.engineStart();
		}
	}
	
	/**
	 * 输出STOP消息，提交给回调函数
	 */
	public void notifyStop() {
		// 仅在已通知开始后才通知停止
		if (statusCallback != null && isStartEventNotified) {
			// The flag is reset before calling out, so the stop event fires at most once per start
			// event even though both stop handlers can reach here.
			isStartEventNotified = false;
			statusCallback.engineStop();
		}
	}	
	
	/**
	 * 输出暂停消息，提交给回调函数
	 */
	public void notifyPause() {
		if (statusCallback != null) {
			statusCallback.enginePause();
		}
	}	
	
	/**
	 * 输出resume消息，提交给回调函数
	 */
	public void notifyResume() {
		if (statusCallback != null) {
			statusCallback.engineResume();
		}
	}	
	
	/**
	 * 输出ERROR消息，提交给回调函数
	 */
	public void notifyError(int errorCode, String strMessage) {
		if (statusCallback != null) {
			statusCallback.engineError(errorCode, strMessage);
		}
	}
	
	/**
	 * 来自播放器的第一个数据包到达消息
	 */
	public void playerFirstDataArrived() {
		// 输出日志
		Log.w(TAG, "engineFirstDataArrived: " + System.currentTimeMillis());
		
		// 按播放器的忽略字节数设置录制器写入标志
		fileRecorder.setWriteFlag(filePlayer.getIgnoreBytes(false));
		
		// 输出事件
		if (statusCallback != null)
			statusCallback.engineFirstDataArrived();
	}
	
	/**
	 * 实现Handler回调接口
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Only FlyMediaStatusMessage objects are handled; any other payload is logged and reported
		// as unhandled.
		if (msg.obj instanceof FlyMediaStatusMessage) {
			FlyMediaStatusMessage parameter = (FlyMediaStatusMessage)msg.obj;

			// Only messages from sender 100 are forwarded; messages from other senders are
			// consumed silently but still return true.
			switch (parameter.getSenderId()) {
			case 100:	// 文件录制器 Id
				// 转发录制器的启动或停止消息
				if (statusCallback == null) {
					Log.w(TAG, "statusCallback == null!");
					// Without a listener the message is reported as unhandled by returning false.
					return false;
				}
				
				switch (parameter.getMessageType()) {
				case 1:	// 启动
					// This calls the listener directly instead of notifyStart, so it does not set
					// isStartEventNotified.
					statusCallback.engineStart();
					break;
					
				case 2:	// 停止
					statusCallback.engineStop();
					break;
					
				default:
					Log.e(TAG, "Message not implemented: " + parameter.getMessageType());
				}
				
				break;
			default:
				break;
			}
			
			return true;
		}

		Log.e(TAG, "Unknown message received!");
		return false;
	}
	
	/**
	 * 播放器状态回调
	 * 
	 *
	 */
	class PlayerStatusHandler implements IFlyMediaCallback {
		/**
		 * The parent is the same HyperVideoRecorder that created this handler, and the handler
		 * also reads the outer fields directly.
		 */
		HyperVideoRecorder parent = null;

		public PlayerStatusHandler(HyperVideoRecorder player) {
			parent = player;
		}
		
		/**
		 * 启动成功回调
		 */
		@Override
		public void engineStart() {
			Log.i(TAG, "Audio player started!");
		}

		/**
		 * 停止成功回调
		 */
		@Override
		public void engineStop() {
			Log.i(TAG, "Audio player stopped!");
			// Player stop ends the session. If the recorder is still running it is stopped, and
			// its own stop callback then raises notifyStop; otherwise the stop is raised here.
			recorderRunning = false;
			recorderPaused = false;

			
			// 停止录制器
			if (fileRecorder.isRunning()) {
				if (!fileRecorder.stop()) {
					Log.w(TAG, "Stop recorder failed!");
				}
			}
			else {
				// 录制器未运行，直接通知停止
				parent.notifyStop();
			}
		}

		@Override
		public void enginePause() {
			Log.i(TAG, "Audio player paused!");
			parent.notifyPause();
		}

		@Override
		public void engineResume() {
			Log.i(TAG, "Audio player resumed!");
			parent.notifyResume();
		}

		@Override
		public void engineFirstDataArrived() {
			Log.i(TAG, "Audio player data arrived!");
			// The player's first data sets the recorder's write flag from the player's ignore-byte
			// count before the listener hears of it.
			parent.playerFirstDataArrived();
		}

		@Override
		public void engineError(int what, String error) {
			Log.e(TAG, "Audio player engine error: " + what);
			parent.notifyError(what, error);
		}
	}
	
	/**
	 * 录制器状态回调
	 * 
	 *
	 */
	class RecorderStatusHandler implements IFlyMediaCallback {
		HyperVideoRecorder parent = null;

		public RecorderStatusHandler(HyperVideoRecorder player) {
			parent = player;
		}
		
		/**
		 * 启动成功回调
		 */
		@Override
		public void engineStart() {
			// Recorder start is what arms the outward start and stop pair, because notifyStart
			// sets isStartEventNotified.
			parent.notifyStart();
		}

		/**
		 * 停止成功回调
		 */
		@Override
		public void engineStop() {
			Log.i(TAG, "File recorder stopped!");
			
			// 标记已停止
			recorderRunning = false;
			recorderPaused = false;
			
			// This mirrors the player handler. A running player is stopped and reports stop later
			// itself; otherwise notifyStop fires here.
			if (filePlayer.isRunning()) {
				// 停止播放器
				if (!filePlayer.stop()) {
					Log.w(TAG, "Stop player failed!");
				}
			}
			else {
				// 播放器未运行，直接通知停止
				parent.notifyStop();
			}
		}

		/**
		 * Pause, resume and first-data events from the recorder are ignored; those events reach
		 * the listener only from the player side.
		 */
		@Override
		public void enginePause() {}

		@Override
		public void engineResume() {}

		@Override
		public void engineFirstDataArrived() {}

		@Override
		public void engineError(int what, String error) {
			Log.e(TAG, "File recorder engine error: " + what);
			parent.notifyError(what, error);
		}
	}
}

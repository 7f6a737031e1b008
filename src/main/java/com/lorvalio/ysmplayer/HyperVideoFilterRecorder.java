/*
 * Records camera video through a software filter on the given view, optionally with a
 * background-music player whose audio timing the recorder follows. initRecorder prepares the
 * player and then the recorder, and it retries the recorder with software encoding if the hardware
 * attempt fails. Player events reach the listener through the notify methods, while a recorder
 * stop callback runs the full stop sequence. Without music the player is never started, so start
 * and stop post their own start and stop messages to this object's Handler, and handleMessage
 * turns these into listener calls.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.FilenameUtils;

import java.util.List;

/**
 * handleMessage receives the messages that sendInternalStatusMessage posts through messageHandler.
 */
public class HyperVideoFilterRecorder implements Handler.Callback
{
	private static String TAG = "com.lorvalio.ysmplayer.HyperVideoFilterRecorder";
	
	private IFlyMediaCallback statusCallback = null;
	
	private boolean recorderRunning = false;
	private boolean recorderPaused = false;
	private boolean initialized = false;
	
	/**
	 * Read only in initRecorder, so setSoftwareVideoEncoding must be called before initRecorder to
	 * have any effect.
	 */
	private boolean useSoftwareEncodingOnVideo = false;
	
	private FlySoxPlayer filePlayer = null;
	private FlyFileRecorder fileRecorder = null;
	
	private boolean recordPlayerAudio = false;
	
	/**
	 * Rewritten by every start from whether bgmFile is null. It picks the clock in getAudioPts and
	 * decides whether start and stop post internal messages.
	 */
	private boolean soloRecording = false;
	
	/**
	 * Built with the no-Looper Handler constructor, so its messages are delivered on the thread
	 * that created this object, after the posting call returns.
	 */
	private Handler messageHandler = null;
	
	private PlayerStatusHandler playerStatusHandler  = new PlayerStatusHandler(this);
	private RecorderStatusHandler recorderStatusHandler = new RecorderStatusHandler(this);

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	构造函数
	// 参数：	glview：		OpenGL视频的输出视图
	//			recordAudio		是否要将播放器的音频部分也录制成文件
	//			activity		录制的Activity
	/////////////////////////////////////////////////////////////////////////////////////
	public HyperVideoFilterRecorder(Activity activity, 
								SurfaceView glview, 
								boolean recordAudio)
	{
		messageHandler = new Handler(this);
		
		recordPlayerAudio = recordAudio;
		
		if(recordPlayerAudio)
		{
			filePlayer = new FlySoxPlayerWithOutput(activity);
		}
		else
		{
			filePlayer = new FlySoxPlayer(activity);
		}
		
		// 带视频的录制格式
		fileRecorder = new FlyFileRecorder(1, glview, activity);
		// The software filter is enabled once here, before any initRecorder call.
		fileRecorder.enableSoftwareFilter(true);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	初始化录像机
	// 参数：	outputFormat：	音视频录制输出格式
	// 返回值：	是否成功
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean initRecorder(int outputFormat)
	{
		// 初始化播放器
		if(!filePlayer.initPlayer())
		{
			return false;
		}
		
		// 设置播放器消息接收者
		filePlayer.setStatusCallback(playerStatusHandler);
		
		// 同步软编码设置
		if(useSoftwareEncodingOnVideo)
		{
			// When software encoding is forced, it is set before the first attempt, so no hardware
			// attempt is made.
			fileRecorder.setSoftwareEncode(true, false);
		}
		
		// 初始化录像机
		if(!fileRecorder.initRecorder(outputFormat))
		{
			if(useSoftwareEncodingOnVideo)
			{
				// 软编码前提下，录制器初始化失败
				Log.e(TAG, "initRecorder(sw) failed, abort!");
				return false;
			}
			else
			{
				// After this fallback, useSoftwareEncodingOnVideo stays false; only the recorder
				// has been switched to software encoding.
				Log.w(TAG, "initRecorder(hw) failed, try software encode.");
				
				fileRecorder.setSoftwareEncode(true, false);
				
				// 再次初始化
				if(!fileRecorder.initRecorder(outputFormat))
				{
					Log.e(TAG, "initRecorder(sw) failed, abort!");
					return false;
				}
			}
		}
		
		// 设置录像机消息回调
		fileRecorder.setStatusCallback(recorderStatusHandler);
		
		// Reached only when the player and one of the recorder attempts both succeeded.
		initialized = true;

		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	销毁录像机资源
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void destoryRecorder()
	{
		initialized = false;
		
		// 销毁播放器
		filePlayer.destroyPlayer();
		
		// 销毁录像机
		fileRecorder.destroyRecorder();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	设置状态消息回调
	// 参数：	callback：			消息回调接口
	/////////////////////////////////////////////////////////////////////////////////////
	public void setStatusChangeListener(IFlyMediaCallback callback)
	{
		statusCallback = callback;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// 功能：		设置是否强制使用软编码
	// 参数：		isSoft：			是否使用软编码
	// 返回值：		无
	////////////////////////////////////////////////////////////////////////////////////////
	public void setSoftwareVideoEncoding(boolean isSoft)
	{
		Log.w(TAG, "Software encode: " + isSoft);
		// Affects only the next initRecorder call and does not change an already initialised
		// recorder.
		useSoftwareEncodingOnVideo = isSoft;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	判断录像机是否在运行中
	// 参数：	无
	// 返回值：	是否运行中
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean isRunning()
	{
		return recorderRunning;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	取得当前的录制PTS或录制时间
	// 参数：	无
	// 返回值：	录制时间
	/////////////////////////////////////////////////////////////////////////////////////
	public long getAudioPts()
	{
		// Solo recordings have no music playing, so the time comes from the recorder. Otherwise
		// the player's audio timestamp is the session clock.
		if(soloRecording)
		{
			return fileRecorder.getAudioPts();
		}
		else
		{
			return filePlayer.getAudioTimestamp();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 功能：		取得当前录制的帧率
	// 参数：		无
	// 返回值：		当前录制的帧率
	///////////////////////////////////////////////////////////////////////////////////
	public int getVideoFps()
	{
		return fileRecorder.getVideoFps();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	取得背景音乐的录制文件名
	// 参数：	srcFileName			视频的输出文件名
	// 返回值：	背景音乐的文件名
	/////////////////////////////////////////////////////////////////////////////////////
	public String getBgmOutputName(String srcFileName)
	{
		String filePath = FilenameUtils.getFullPath(srcFileName);
		String fileName = FilenameUtils.getBaseName(srcFileName);

		// The output's directory and base name get the suffix; if the two helpers return
		// /sdcard/rec/ and clip, the result is /sdcard/rec/clip.bgm.wav.
		return filePath + fileName + ".bgm.wav";
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	设置是否允许麦克风回声
	// 参数：	doEcho：	是否允许麦克风回声
	// 返回值：	是否可以切换
	////////////////////////////////////////////////////////////////////////////////////
	public boolean enableMicEcho(boolean doEcho)
	{
		return fileRecorder.enableMicEcho(doEcho);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	判断麦克风回声是否允许
	// 参数：	无
	// 返回值：	是否允许
	////////////////////////////////////////////////////////////////////////////////////
	public boolean isMicEchoEnabled()
	{
		return fileRecorder.isMicEchoEnabled();
	}

	///////////////////////////////////////////////////////////////
	// 功能：	通知设备的自然旋转角度
	// 参数：	newRotation：	设备的自然旋转角度
	// 返回值：	无
	//////////////////////////////////////////////////////////////
	public void setScreenRotation(int newRotation)
	{
		fileRecorder.setScreenRotation(newRotation);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 功能：		用模拟的屏幕旋转取代真实的屏幕旋转
	// 参数：		isSimRot：		是否使用模拟旋转
	//				newRotation：	模拟的旋转角度
	// 返回值：		无
	///////////////////////////////////////////////////////////////////////////////////
	public void setSimulatedScreenRotation(boolean isSimRot, int newRotation)
	{
		fileRecorder.setSimulatedScreenRotation(isSimRot, newRotation);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	打开摄像头预览
	// 参数：	cameraIndex：	摄像头序号
	// 返回值：	打开是否成功
	////////////////////////////////////////////////////////////////////////////////////
	public boolean startPreview(int cameraIndex)
	{
		// Unlike start, this does not check initialized and calls the recorder directly.
		return fileRecorder.startPreview(cameraIndex);
	}

	/////////////////////////////////////////////////////////////////////
	// 功能：	设置背景音量
	// 参数：	volume：背景音量
	// 返回值：	无
	////////////////////////////////////////////////////////////////////
	public void setMusicVolume(int volume)
	{
		filePlayer.setPlayerVolume(volume);
	}

	/////////////////////////////////////////////////////////////////////
	// 功能：	设置麦克风音量
	// 参数：	volume：麦克风音量
	// 返回值：	无
	////////////////////////////////////////////////////////////////////
	public void setMicVolume(int volume)
	{
		fileRecorder.setMicVolume(volume);
	}

	/////////////////////////////////////////////////////////////////////
	// 功能：	设置音乐/视频旋律升降级别
	// 参数：	level：		升降级别
	// 返回值：	无
	////////////////////////////////////////////////////////////////////
	public void setMusicPitchLevel(int level)
	{
		filePlayer.setPlayerPitchLevel(level);
	}
	
	//////////////////////////////////////////////////////////////////
	// 功能：	调整摄像头缩放
	// 参数：	zoom：	缩放级别
	// 返回值：	无
	/////////////////////////////////////////////////////////////////
	public void changeCameraZoom(int zoom)
	{
		fileRecorder.changeCameraZoom(zoom);
	}

	//////////////////////////////////////////////////////////////////
	// 功能：		取得摄像头最大放大倍数
	// 参数：		无
	// 返回值：		最大放大倍数
	/////////////////////////////////////////////////////////////////
	public int getCameraMaxZoom()
	{
		return fileRecorder.getCameraMaxZoom();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	关闭摄像头预览视图
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void stopPreview()
	{
		fileRecorder.stopPreview();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：		取得支持的滤镜列表
	// 参数：		无
	// 返回值：		支持的滤镜列表
	/////////////////////////////////////////////////////////////////////////////////////
	public List<String> getSupportedColorEffects()
	{
		return fileRecorder.getSupportedColorEffects();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：		设置色彩滤镜
	// 参数：		newFilter：		滤镜名称
	// 返回值：		无
	/////////////////////////////////////////////////////////////////////////////////////
	public void setColorEffect(String newFilter)
	{
		fileRecorder.setColorEffect(newFilter);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	开始录像
	// 参数：	bgmFile：			背景音乐的文件名
	//			outputFile：		录像的输出视频
	// 返回值：	是否正常
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean start(String bgmFile, String outputFile)
	{
		String vocalFile;
		
		// Rejects calls made before initRecorder succeeded or after destoryRecorder.
		if(initialized == false)
		{
			Log.e(TAG, "Not initialized!");
			return false;
		}
		
		if(recorderRunning)
		{
			Log.w(TAG, "Recorder already running!");
			// A second start while running is treated as success, and the new file names are
			// ignored.
			return true;
		}
		
		if(bgmFile == null)
		{
			soloRecording = true;
		}
		else
		{
			soloRecording = false;
		}
		
		// The recorder is started before the player. If the player then fails, the recorder is
		// stopped again and this returns false.
		if(!fileRecorder.start(outputFile, !soloRecording))
		{
			Log.e(TAG, "Start recorder failed!");
			return false;
		}
		
		if(bgmFile == null)
		{
			// Camera-only mode counts as running once the recorder is up, because no player is
			// involved.
			recorderRunning = true;
		}
		else
		{
			recorderRunning = false;
			
			if(recordPlayerAudio)
			{
				vocalFile = getBgmOutputName(outputFile);
				Log.i(TAG, "getBgmOutputName return: " + vocalFile);
				
				// The player starts from position 0 and writes its music track to the file derived
				// from outputFile.
				recorderRunning = ((FlySoxPlayerWithOutput)filePlayer).start(bgmFile, vocalFile, 0);
			}
			else
			{
				recorderRunning = filePlayer.start(bgmFile, 0);
			}
			
			if(!recorderRunning)
			{
				Log.e(TAG, "Start player failed!");
				
				if(!fileRecorder.stop())
				{
					Log.w(TAG, "Stop recorder failed!");
				}
			}
		}
		
		// This is reached only after the recorder started, because a recorder failure returned
		// earlier. The message arrives later through handleMessage as engineStart.
		if(soloRecording)
		{
			// 只录制摄像机数据时，发出模拟的start消息
			sendInternalStatusMessage(1);
		}

		return recorderRunning;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	停止录像
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void stop()
	{
		if(recorderRunning == false)
		{
			Log.w(TAG, "Recorder not running!");
			return;
		}
		
		// Both flags are cleared before the engines stop, so the recorder's stop callback, which
		// calls stop again, returns at the running check.
		recorderRunning = false;
		recorderPaused = false;
		
		// Both engines are always asked to stop, whatever the mode; failures are only logged.
		if(!fileRecorder.stop())
		{
			Log.w(TAG, "Stop recorder failed!");
		}
		
		if(!filePlayer.stop())
		{
			Log.w(TAG, "Stop player failed!");
		}

		// soloRecording still holds the value from the last start, so the stop message is posted
		// only for camera-only sessions.
		if(soloRecording)
		{
			// 只录制摄像机数据时，发出模拟的stop消息
			sendInternalStatusMessage(2);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	判断录制是否暂停
	// 参数：	无
	// 返回值：	是否暂停
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean isPaused()
	{
		return recorderPaused;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	暂停录像
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void pause()
	{
		// There is no running check here, so pause also reaches the engines when no session is
		// active.
		recorderPaused = true;
		
		filePlayer.pause();
		fileRecorder.pause();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	暂停恢复后继续录像
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void resume()
	{
		recorderPaused = false;
		
		// The player's sync timestamp is read and handed to the recorder before the player itself
		// resumes.
		fileRecorder.resume(filePlayer.getSyncTimestamp());
		filePlayer.resume();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	通知开始消息
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void notifyStart()
	{
		// There is no pairing flag in this class, so every start and stop event is passed on as it
		// comes.
		if(statusCallback != null)
		{
			statusCallback.engineStart();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	通知停止消息
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void notifyStop()
	{
		if(statusCallback != null)
		{
			statusCallback.engineStop();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	通知暂停消息
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void notifyPause()
	{
		if(statusCallback != null)
		{
			statusCallback.enginePause();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	通知恢复消息
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void notifyResume()
	{
		if(statusCallback != null)
		{
			statusCallback.engineResume();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	通知错误消息
	// 参数：	errorCode：		错误代码
	//			errorMessage：	错误信息
	/////////////////////////////////////////////////////////////////////////////////////
	public void notifyError(int errorCode, String errorMessage)
	{
		if(statusCallback != null)
		{
			statusCallback.engineError(errorCode, errorMessage);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：		处理第一数据到来的事件
	// 参数：		无
	/////////////////////////////////////////////////////////////////////////////////////
	public void playerFirstDataArrived()
	{
		// Called through PlayerStatusHandler.engineFirstDataArrived when the player produces its
		// first data.
		Log.w(TAG, "engineFirstDataArrived: " + System.currentTimeMillis());
		
		// 录制端的ignoreBytes标记需要等第一个有效数据到来时才能设置
		fileRecorder.setWriteFlag(filePlayer.getIgnoreBytes(false));
		
		if(statusCallback != null)
		{
			statusCallback.engineFirstDataArrived();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// 功能：	通过本对象的消息处理器发出一个内部状态消息
	// 参数：	msgType：		消息的类型（start/stop等）
	// 返回值：	无
	///////////////////////////////////////////////////////////////////////////////////
	private void sendInternalStatusMessage(int msgType)
	{
		Message subMsg;
		// Sender id 100 is the value handleMessage checks before it dispatches.
		FlyMediaStatusMessage statusMsg = new FlyMediaStatusMessage(100);
		
		// 设置消息类型
		statusMsg.setMessageType(msgType);
		
		// 发送内部处理消息
		subMsg = messageHandler.obtainMessage();
		subMsg.obj = statusMsg;
		// sendMessage only queues the message, and handleMessage runs later on messageHandler's
		// thread.
		messageHandler.sendMessage(subMsg);
	}

	///////////////////////////////////////////
	// 功能：	消息处理函数
	// 参数：	msg：		需要处理的消息
	// 返回值：	是否处理成功
	//////////////////////////////////////////
	public boolean handleMessage(Message msg)
	{
		FlyMediaStatusMessage statusMsg;
		
		if(msg.obj instanceof FlyMediaStatusMessage)
		{
			statusMsg = (FlyMediaStatusMessage)msg.obj;
			
			// Messages with any other sender id are dropped but still reported as handled.
			if(statusMsg.getSenderId() == 100)
			{
				if(statusCallback == null)
				{
					Log.w(TAG, "statusCallback == null!");
					// Without a listener the message is discarded and reported as not handled.
					return false;
				}
				
				switch(statusMsg.getMessageType())
				{
					// Type 1 comes from start and type 2 from stop; no other type is posted by
					// this class.
					case 1:		// 开始
						statusCallback.engineStart();
						break;
						
					case 2:		// 停止
						statusCallback.engineStop();
						break;
						
					default:
						Log.e(TAG, "Message not implemented: " + statusMsg.getMessageType());
						break;
				}
			}
			
			return true;
		}
		
		Log.e(TAG, "Unknown message received!");
		return false;
	}
	
    /**
     * Forwards every player event straight to the outer notify methods. A player stop does not
     * stop the recorder here.
     */
    class PlayerStatusHandler implements IFlyMediaCallback
    {
    	HyperVideoFilterRecorder parent = null;
    	
        public PlayerStatusHandler(HyperVideoFilterRecorder parent)
        {
            this.parent = parent;
        }

        public void engineStart()
        {
            Log.i(TAG, "Audio player started!");
            parent.notifyStart();
        }

        public void engineStop()
        {
            Log.i(TAG, "Audio player stopped!");
            parent.notifyStop();
        }
        
        public void enginePause()
        {
            Log.i(TAG, "Audio player paused!");
            parent.notifyPause();
        }

        public void engineResume()
        {
            Log.i(TAG, "Audio player resumed!");
            parent.notifyResume();
        }

        public void engineError(int errorCode, String errorMsg)
        {
            Log.e(TAG, "Audio player engine error: " + errorCode);
            parent.notifyError(errorCode, errorMsg);
        }

        public void engineFirstDataArrived()
        {
            Log.i(TAG, "Audio player data arrived!");
            parent.playerFirstDataArrived();
        }
    }
    
    class RecorderStatusHandler implements IFlyMediaCallback
    {
    	HyperVideoFilterRecorder parent = null;
    	
        public RecorderStatusHandler(HyperVideoFilterRecorder parent)
        {
            this.parent = parent;
        }
        
        /**
         * The listener's start comes from the player or from the internal message, so the
         * recorder's start is ignored.
         */
        public void engineStart()
        {
        }

        public void engineStop()
        {
            Log.i(TAG, "File recorder stopped!");
            // If the recorder ends on its own mid-session, this clears the flags, stops the player
            // and, in camera-only mode, posts the stop message. If stop already ran, its running
            // check makes this call return early.
            parent.stop();
       }

		public void engineResume()
        {
		}

        public void enginePause()
        {
        }

        /**
         * Recorder errors go to the listener but do not stop the session here.
         */
        public void engineError(int errorCode, String errorMsg)
        {
            Log.e(TAG, "File recorder engine error: " + errorCode);
            parent.notifyError(errorCode, errorMsg);
        }

        public void engineFirstDataArrived()
        {
        }
    }
}

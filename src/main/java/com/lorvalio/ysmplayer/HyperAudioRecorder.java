/*
 * Runs one recording session that pairs a background-music player with a microphone-only file
 * recorder, and drives start, stop, pause and resume on both. The constructor picks the player
 * type, and it uses one that also writes its own audio to a file when recordAudio is true.
 * initRecorder must succeed before start is accepted, and destoryRecorder clears that state again.
 * Status events from the two engines arrive through the inner handler classes, which share the
 * running and paused flags with the outer class, stop the other engine when one stops, and forward
 * events to the listener. The listener hears about a stop only after the second engine stops.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.FilenameUtils;

/**
 * handleMessage is the Handler.Callback entry point, and the messages it dispatches call the
 * listener directly rather than going through the notify methods.
 */
public class HyperAudioRecorder implements Handler.Callback
{
	private static String TAG = "com.lorvalio.ysmplayer.HyperAudioRecorder";
	
	private IFlyMediaCallback statusCallback = null;
	
	/**
	 * True from a successful start until stop or either engine's stop callback clears it; start
	 * and stop check it to ignore repeated calls.
	 */
	private boolean recorderRunning = false;
	/**
	 * Read only by isPaused. It is set by pause and cleared by resume, by stop and by the
	 * recorder's stop callback.
	 */
	private boolean recorderPaused = false;
	/**
	 * Set only after both engines initialise in initRecorder, and cleared first thing in
	 * destoryRecorder; start refuses to run while it is false.
	 */
	private boolean initialized = false;
	
	private FlySoxPlayer filePlayer = null;
	private FlyFileRecorder fileRecorder = null;
	
	/**
	 * Fixed by the constructor, so the cast to FlySoxPlayerWithOutput in start always matches the
	 * object the constructor created.
	 */
	private boolean recordPlayerAudio = false;
	
	/**
	 * Rewritten by every start from whether bgmFile is null. getAudioPts uses it to choose its
	 * time source.
	 */
	private boolean soloRecording = false;
	
	/**
	 * Pairs start and stop notices, so the listener gets engineStop only after it has received
	 * engineStart.
	 */
	private boolean isStartEventNotified = false;
	
	/**
	 * Both handlers are built with this as parent at field initialisation, but they are attached
	 * to the engines only inside initRecorder.
	 */
	private PlayerStatusHandler playerStatusHandler  = new PlayerStatusHandler(this);
	private RecorderStatusHandler recorderStatusHandler = new RecorderStatusHandler(this);

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	构造函数
	// 参数：	activity		录制的Activity
	//			recordAudio		是否要将播放器的音频部分也录制成文件
	/////////////////////////////////////////////////////////////////////////////////////
	public HyperAudioRecorder(Activity activity, boolean recordAudio)
	{
		recordPlayerAudio = recordAudio;
		
		if(recordPlayerAudio)
		{
			// With recordAudio true, this player type lets start write the music track to a
			// separate file named by getBgmOutputName.
			filePlayer = new FlySoxPlayerWithOutput(activity);
		}
		else
		{
			filePlayer = new FlySoxPlayer(activity);
		}
		
		// 仅录制音频，无视频视图
		fileRecorder = new FlyFileRecorder(0,
											null,
											activity);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	初始化录像机
	// 参数：	无
	// 返回值：	是否成功
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean initRecorder()
	{
		// 初始化播放器
		if(!filePlayer.initPlayer())
		{
			// On either failure, initialized stays false, so start keeps refusing. If the recorder
			// fails, the player is already initialised and already has its callback.
			return false;
		}
		
		// 设置播放器消息接收者
		filePlayer.setStatusCallback(playerStatusHandler);
		
		// 初始化录音机
		if(!fileRecorder.initRecorder(0))
		{
			return false;
		}
		
		// 设置录音机消息回调
		fileRecorder.setStatusCallback(recorderStatusHandler);
		
		initialized = true;

		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	销毁录音机资源
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void destoryRecorder()
	{
		// Cleared before the engines are destroyed, so a later start is rejected until
		// initRecorder runs again.
		initialized = false;
		
		// 销毁播放器
		filePlayer.destroyPlayer();
		
		// 销毁录音机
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
		// /sdcard/rec/ and take1, the result is /sdcard/rec/take1.bgm.wav.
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

	/////////////////////////////////////////////////////////////////////
	// 功能：	设置录音机采样率
	// 参数：	rate：		录音采样率
	// 返回值：	无
	////////////////////////////////////////////////////////////////////
	public void setAudioRecorderSampleRate(int rate)
	{
		fileRecorder.setAudioRecorderSampleRate(rate);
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
	
	/////////////////////////////////////////////////////////////////////
	// 功能：	取得播放器的视频输出视图
	// 参数：	pos:	视图的位置
	// 返回值：	视频输出视图
	////////////////////////////////////////////////////////////////////
	public SurfaceView getVideoView(Point pos)
	{
		return filePlayer.getVideoView(pos);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	取得音频通道的数量
	// 参数：	无
	// 返回值：	音频通道的数量
	/////////////////////////////////////////////////////////////////////////////////////
	public int getNumberOfAudioStreams()
	{
		return filePlayer.getNumberOfAudioStreams();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	取得正在使用的音频通道序号
	// 参数：	无
	// 返回值：	系统正在使用的音频通道的序号
	/////////////////////////////////////////////////////////////////////////////////////
	public int getSelectedAudioStreamIndex()
	{
		return filePlayer.getSelectedAudioStreamIndex();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	选择一个音频通道
	// 参数：	index：		准备选择的通道序号
	// 返回值：	设置结果代码
	/////////////////////////////////////////////////////////////////////////////////////
	public int selectAudioStream(int index)
	{
		return filePlayer.selectAudioStream(index);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	开始录像
	// 参数：	bgmFile：			背景音乐的文件名
	//			outputFile：		录像的输出视频
	// 返回值：	是否正常
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean start(String bgmFile, String outputFile)
	{
		// A null bgmFile selects solo recording (microphone only). The recorder is told to sync
		// with the player only when music is present. The recorder is started first, and a player
		// failure stops it again while this returns false.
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
		
		// The second argument is true only when a music file is given.
		if(!fileRecorder.start(outputFile, !soloRecording))
		{
			Log.e(TAG, "Start recorder failed!");
			return false;
		}
		
		if(bgmFile == null)
		{
			// Solo mode counts as running once the recorder is up, because there is no player to
			// start.
			recorderRunning = true;
		}
		else
		{
			recorderRunning = false;
			
			if(recordPlayerAudio)
			{
				vocalFile = getBgmOutputName(outputFile);
				Log.i(TAG, "getBgmOutputName return: " + vocalFile);
				
				// The player starts from position 0 and writes its own audio next to the output
				// file.
				recorderRunning = ((FlySoxPlayerWithOutput)filePlayer).start(bgmFile, vocalFile, 0);
			}
			else
			{
				recorderRunning = filePlayer.start(bgmFile, 0);
			}
			
			if(!recorderRunning)
			{
				Log.e(TAG, "Start player failed!");
				
				// Undoes the recorder start so a failed start leaves neither engine running; a
				// failure here is only logged.
				if(!fileRecorder.stop())
				{
					Log.w(TAG, "Stop recorder failed!");
				}
			}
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
		
		// Both flags are cleared before the engines are told to stop, so stop callbacks that
		// follow find the session already marked stopped.
		recorderRunning = false;
		recorderPaused = false;
		
		// Both engines are always asked to stop, even if the first one fails; failures are only
		// logged.
		if(!fileRecorder.stop())
		{
			Log.w(TAG, "Stop recorder failed!");
		}
		
		if(!filePlayer.stop())
		{
			Log.w(TAG, "Stop player failed!");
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
		if(statusCallback != null)
		{
			// The flag is set only when a listener exists to receive the event.
			isStartEventNotified = true;
			statusCallback.engineStart();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// 功能：	通知停止消息
	// 参数：	无
	/////////////////////////////////////////////////////////////////////////////////////
	public void notifyStop()
	{
		// Clearing the flag means a second stop callback in the same session produces no second
		// engineStop.
		if(statusCallback != null && isStartEventNotified)
		{
			isStartEventNotified = false;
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
	
	/////////////////////////////////////////////////////////////
	// 功能：	消息处理函数
	// 参数：	msg：		需要处理的消息
	// 返回值：	是否处理成功
	///////////////////////////////////////////////////////////
	public boolean handleMessage(Message msg)
	{
		FlyMediaStatusMessage statusMsg;
		
		if(msg.obj instanceof FlyMediaStatusMessage)
		{
			statusMsg = (FlyMediaStatusMessage)msg.obj;
			
			// Only messages with sender id 100 are dispatched. Other FlyMediaStatusMessage objects
			// are still reported as handled.
			if(statusMsg.getSenderId() == 100)
			{
				if(statusCallback == null)
				{
					Log.w(TAG, "statusCallback == null!");
					return false;
				}
				
				switch(statusMsg.getMessageType())
				{
					case 1:		// 开始
						// Message type 1 maps to engineStart, 2 to engineStop and 3 to engineError
						// with the message's int and string values.
						statusCallback.engineStart();
						break;
						
					case 2:		// 停止
						statusCallback.engineStop();
						break;
						
					case 3:		// 错误
						statusCallback.engineError(statusMsg.getIntValue(), statusMsg.getStrValue());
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
     * Receives the player's events. A player stop ends the recording as well, and the other events
     * pass through the outer notify methods.
     */
    class PlayerStatusHandler implements IFlyMediaCallback
    {
    	HyperAudioRecorder parent = null;
    	
        public PlayerStatusHandler(HyperAudioRecorder parent)
        {
            this.parent = parent;
        }

        public void engineStart()
        {
            Log.i(TAG, "Audio player started!");
        }

        public void engineStop()
        {
            Log.i(TAG, "Audio player stopped!");
            
    		// If the recorder is still running it is stopped, and its own stop callback then
    		// reports the end. Only when the recorder has already stopped does this report it.
    		recorderRunning = false;
    		
    		if(fileRecorder.isRunning())
    		{
    			if(!fileRecorder.stop())
    			{
    				Log.w(TAG, "Stop recorder failed!");
    			}
    		}
    		else
    		{
                parent.notifyStop();
    		}
        }
        
        public void engineResume()
        {
            Log.i(TAG, "Audio player resumed!");
            parent.notifyResume();
        }

        public void enginePause()
        {
            Log.i(TAG, "Audio player paused!");
            parent.notifyPause();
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
    	HyperAudioRecorder parent = null;
    	
        public RecorderStatusHandler(HyperAudioRecorder parent)
        {
            this.parent = parent;
        }
        
        public void engineStart()
        {
        	// The listener's start notice comes from the recorder's start, not the player's.
        	parent.notifyStart();
       }

        public void engineStop()
        {
            Log.i(TAG, "File recorder stopped!");
            
    		// Mirrors PlayerStatusHandler.engineStop: whichever engine stops second triggers
    		// notifyStop, so the listener hears about the stop once both have ended.
    		recorderRunning = false;
    		recorderPaused = false;
    		
    		if(filePlayer.isRunning())
    		{
    			if(!filePlayer.stop())
    			{
    				Log.w(TAG, "Stop player failed!");
    			}
    		}
    		else
    		{
                parent.notifyStop();
    		}
        }

		/**
		 * Pause, resume and first-data events from the recorder are ignored; those notices come
		 * from the player.
		 */
		public void engineResume()
        {
		}

        public void enginePause()
        {
        }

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

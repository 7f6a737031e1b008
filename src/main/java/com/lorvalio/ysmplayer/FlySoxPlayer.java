/*
 * Plays a media URL through a receiver and a player. FlySoxReceiver reads and decodes the source
 * and delivers video frames to onRecvVideoData, while FlyAudioPlayer plays audio taken from the
 * receiver. Both report to one Handler, whose handleMessage drives the life cycle. The receiver's
 * start message (sender 13, type 1) runs doPublisherStart, which opens audio output from the
 * receiver's stream info, sizes the video, and starts the player. The player's start message then
 * fires engineStart. Stopping runs as a chain: each side's stop message stops the other side if it
 * is still running, so engineStop fires only once both have stopped. initPlayer must succeed
 * before start.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.player.FlyAudioPlayer;
import com.lorvalio.ysmplayer.player.FlySoxReceiver;
import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.player.VideoRenderer;
import com.lorvalio.ysmplayer.player.VideoStreamsView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** 使用Sox播放声音。
 */
public class FlySoxPlayer implements Handler.Callback, IFlyMediaDataReceiver{
	public static final int PLAYER_MODE_NORMAL 		= 0;
	public static final int PLAYER_MODE_AUDIO_ONLY 	= 1;
	
	private final Handler messageHandler;
	/**
	 * Set by start and cleared only when the receiver's stop message arrives, so start is refused
	 * until that message has been handled.
	 */
	protected boolean playerRunning = false;

	protected final FlySoxReceiver audioReceiver;
	protected final FlyAudioPlayer audioPlayer;
	private IFlyMediaCallback statusCallback = null;
	
	private Activity mainActivity = null;
    /**
     * Created lazily by getVideoView; while it is null, every drawing, sizing and fps call is
     * skipped or returns 0.
     */
    private VideoStreamsView videoView = null;
    // Size of the source video frames.
    private Point frameSize = new Point(0, 0);
    // Black frame used to clear the view.
    private VideoRenderer.I420Frame blackImage = null;
	
	/**
	 * When false, incoming frames and background clears are dropped rather than queued.
	 */
	protected boolean displayOn = true;
	protected boolean playerPaused = false;
	protected int playerMode = PLAYER_MODE_NORMAL;
	
	public FlySoxPlayer(Activity mainActivity){
		this.mainActivity = mainActivity;
		
		messageHandler = new Handler(this);
		audioReceiver = new FlySoxReceiver(messageHandler, this);
		audioPlayer = new FlyAudioPlayer(messageHandler, audioReceiver);
	}	
	
	public void setStatusCallback(IFlyMediaCallback cb){
		statusCallback = cb;
	}
	
	public boolean initPlayer(){		
		if (!audioReceiver.initReceiver(false)){
			return false;
		}	
		return true;
	}
	
	public void destroyPlayer(){
		this.stop();		
		if(audioReceiver != null){
			audioReceiver.destroyReceiver();
		}
	}
	
	public boolean isRunning(){
		return playerRunning;
	}
	
	public long getPlayingFileDuration(){
		if (audioReceiver != null){
			return audioReceiver.getPlayingFileDuration();
		}else{
			return -1;
		}
	}
	
	public static long getFileDuration(String mediaURL){
		return FlySoxReceiver.getFileDuration(mediaURL);
	}
	
	public int getNumberOfAudioStreams(){
		return audioReceiver.getNumberOfAudioStreams();
	}
	
	public int getSelectedAudioStreamIndex(){
		return audioReceiver.getSelectedAudioStreamIndex();
	}
	
	public int selectAudioStream(int streamNumber){
		return audioReceiver.selectAudioStream(streamNumber);
	}
	
	public long getSyncTimestamp(){
		// Subtracts twice the player's buffer time from the receiver's audio pts and clamps the
		// result at 0. For example, pts 5000 with buffer 200 gives 4600, while pts 300 with buffer
		// 200 gives -100, which becomes 0.
		long ts = audioReceiver.getAudioPts() - 2 *audioPlayer.getBufferTime();
		return  ts <= 0 ? 0 : ts;
	}
	
	public int getIgnoreBytes(boolean addProgress){
		return audioPlayer.getBytesToIgnore(addProgress);
	}
	
	public boolean start(String mediaURL, int playerMode){		
		if (playerRunning){				
			Log.w("FlyRtmpPlayer", "Player still running, stop first!");				
			return false;
		}		
		// The flag is raised before the receiver starts, so a player stop message arriving
		// meanwhile is routed to stopping the receiver.
		playerRunning = true;	
		displayOn = true;	
		this.playerMode = playerMode;
		audioReceiver.start(mediaURL, playerMode);
		return true;
	}	
	
	public boolean stop(){		
		// Stops whichever end is active: the player if it is running, otherwise the receiver
		// directly. Each resulting stop message then stops the other side.
		if(audioPlayer.isRunning()){
			audioPlayer.stopPlay();			
		}else{
			audioReceiver.stop();		
		}
		return true;
	}
	
	public void pause(){
		if (playerPaused) return;
		// Pause stops the player before the receiver, and resume restarts them in the reverse
		// order. The playerPaused flag makes repeated calls no-ops.
		audioPlayer.pause();
		audioReceiver.pause();
		playerPaused = true;
	}
	
	public boolean isPaused(){
		return playerPaused;
	}
	
	public void resume(){
		if (!playerPaused) return;
		audioReceiver.resume();
		audioPlayer.resume();
		playerPaused = false;	
	}
	
	public void seekTo(long timeMS){
		// Seeks are ignored while no playback is running.
		if (playerRunning){
			this.audioReceiver.seekTo(timeMS);					
		}
	}
	
	public long getAudioTimestamp(){
		return this.audioReceiver.getAudioPts();
	}
	
	public int getVideoFps(){
		if(videoView == null){
			return 0;
		}else{
			return videoView.getLastFps();
		}
	}
	
	public void turnOnDisplay(boolean sw){
		displayOn = sw;
	}
	
	public void setPlayerVolume(int levelIndex){
		audioReceiver.setPlayerVolume(levelIndex);
	}
	
	public void setPlayerPitchLevel(int levelIndex){
		audioReceiver.setPlayerPitchLevel(levelIndex);
	}
	
	public void clearView(){
		if (videoView != null){
			drawBackground();
			videoView.clearView();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj instanceof FlyMediaStatusMessage){			
			Log.i("FlyRtmpPlayer:handleMessage", msg.obj.toString());
			
			FlyMediaStatusMessage message = (FlyMediaStatusMessage) msg.obj;	
			// sender 13: media receiver
			if (message.getSenderId() == 13){
				// Without a status callback, receiver messages are rejected with false. Player
				// messages (sender 12) call the callback directly.
				if(statusCallback == null){
					Log.e("FlyRtmpPlayer", "statusCallback == null!");
					return false;
				}
				switch (message.getMessageType())
				{
				case 1: // start
					boolean started = doPublisherStart();
					// If the audio output cannot be opened, stop() is called; because the player
					// is not running, this stops the receiver, whose stop message then reports
					// engineStop.
					if (!started){
						stop();
					}
					break;
				case 2: // stop
					playerRunning = false;
					playerPaused = false;
					// If the player is still running it is stopped, and its own stop message
					// reports engineStop. Otherwise the engine stop is reported here.
					if(audioPlayer.isRunning()){
						audioPlayer.stopPlay();							
					}else{
						statusCallback.engineStop();		
					}
					// After a stop, a black frame is queued and the view is cleared so the last
					// frame does not remain on screen.
					clearView();
					break;
				case 3: // error
					statusCallback.engineError(message.getIntValue(), message.getStrValue());					
					break;
				case 4: // pause
					statusCallback.enginePause();
					break;
				case 5: // resume
					statusCallback.engineResume();
					break;		
				case 6: // 开始播发音视频数据，可以启动音视频播放了
					statusCallback.engineFirstDataArrived();
					break;
				default:
					Log.e("FlyRtmpPlayer", "Message not implemented: " + message.getMessageType());
					break;
				}
			// sender 12: audio player
			}else if (message.getSenderId() == 12){
				switch (message.getMessageType())
				{
				case 1: // start
					statusCallback.engineStart();		
					break;
				case 2: // stop
					// If the receiver is still running it is stopped, and its stop message
					// finishes the chain. Otherwise both sides are done and engineStop is
					// reported.
					if (playerRunning){
						audioReceiver.stop();
					}else{
						statusCallback.engineStop();		
					}
					break;
				default:
					Log.e("FlyRtmpPlayer", "Message not implemented: " + message.getMessageType());
					break;
				}
			}
			return true;
		}else{
			Log.e("FlyRtmpPlayer", "Unknown message received!");		
			return false;
		}
	}
	
	
	private boolean doPublisherStart(){				
		// 从音频接收器获取音视频信息
		int[] avInfo = audioReceiver.getAudioVideoInfo();	
		Log.i("FlyRtmpPlayer", "AudioVideoInfo: " + Arrays.toString(avInfo));			
		if (avInfo == null){
			Log.e("FlyRtmpPlayer", "initPlayer falied! avInfo == null!");		
			return false;
		}
		
		// Slot 0 is the audio sample rate and must be non-zero; slot 1 is the second player
		// argument; slots 2 and 3 are the video width and height.
		if (avInfo[0] == 0){
			Log.e("FlyRtmpPlayer", "initPlayer falied! Sample rate == 0!");		
			return false;
		}
		
		// 初始化音频播放器，打开声音输出设备
		boolean nativeInit = audioPlayer.initPlayer(avInfo[0],  avInfo[1]);
		if (!nativeInit){
			Log.e("FlyRtmpPlayer", "initPlayer falied!");			
			return false;			
		}
		
		// 获取视频分辨率，根据该分辨率初始化视频显示组件
		if (playerMode == PLAYER_MODE_AUDIO_ONLY){
			// 音频模式不改变视频区域大小
			
		}else if (avInfo[2] != 0 && avInfo[3] != 0){
			// The video size is updated only outside audio-only mode and only when both dimensions
			// are non-zero.
			setSourceVideoSize(avInfo[2], avInfo[3]);
		}
			
		// 文件准备就绪，启动播放
		this.audioPlayer.startPlay();
		
		return true;
	}
	
    public SurfaceView getVideoView(Point screenDimensions){			
    	if (videoView == null){    		
    		videoView = new VideoStreamsView(mainActivity, screenDimensions);    		
    	}
    	return videoView;
    }
	
	public void setVideoViewSize(int width, int height){
		if(videoView != null){
			// The display is switched off while resizing so no frame is queued mid-resize, then
			// the view is cleared and display turned back on.
			this.turnOnDisplay(false);
			videoView.setScreenSize(width, height);
			clearView();		
			this.turnOnDisplay(true);
		}
	}
	
	public Point getSourceVideoSize(){
		return frameSize;
	}
	
    private void setSourceVideoSize(int width, int height) {    	
      // An unchanged size returns early, so the black frame and the view size are rebuilt only
      // when the dimensions actually differ.
      if (width == frameSize.x && height == frameSize.y) {    	
        return;
      }     
      
      frameSize.x = width;
      frameSize.y = height;
      if (videoView != null){
	      blackImage = VideoRenderer.I420Frame.createBlackImage(width, height);
	      // Sizing is queued onto the view's own event queue, and it reads frameSize when it runs
	      // rather than when it is queued.
	      videoView.queueEvent(new Runnable() {
	          @Override
	          public void run() {
	            videoView.setSize(VideoStreamsView.Endpoint.REMOTE, frameSize.x, frameSize.y);
	          }
	        });
      }
    }
    
	protected void drawBackground(){
		Log.i("FlyRtmpPlayer", "drawBackground called.");
		if(!displayOn) return;	
		if(videoView != null){
	        videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, blackImage);
		}
	}     
  
	@Override
	public void onRecvVideoData(final byte[] y, final byte[] u,
			final byte[] v, final int width, final int height) {
		ByteBuffer[] planes = new ByteBuffer[3];
		// The frame is treated as I420, with a full-size Y plane and quarter-size U and V planes
		// at half stride. For 640x480 that is Y 307200 bytes, U and V 76800 each, and strides 640
		// and 320.
		planes[0] = ByteBuffer.wrap(y, 0, width * height);
		planes[1] = ByteBuffer.wrap(u, 0, width * height / 4);
		planes[2] = ByteBuffer.wrap(v, 0, width * height / 4);
		int [] strides = new int[3];
		strides[0] = width;
		strides[1] = width / 2;
		strides[2] = width / 2;
		// The planes are wrapped before this check, but a frame arriving while display is off is
		// discarded without reaching the view.
		if(!displayOn) {
			return;
		}
		if(videoView != null){
	        videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, 
	        		new VideoRenderer.I420Frame(
	        		width, height, strides, planes));
		}
	}
    
    
}

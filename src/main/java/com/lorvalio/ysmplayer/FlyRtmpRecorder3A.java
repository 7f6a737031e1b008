/*
 * Publishes video and audio over RTMP, with the audio mixed from up to two prepared music files.
 * initRecorder builds the GL video recorder and a multi-input audio placorder fed by the first
 * decoder, initializes the publisher, then applies the inherited settings. It must succeed before
 * the music methods, which call into the placorder. Both decoders report to the placorder, and
 * switchMusicFile swaps which one feeds it, seeking the incoming one to the current player
 * timestamp so the music keeps its position. Status messages from sender 12 become player listener
 * callbacks; all other messages go to the base handler.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.player.FlyAudioFileDecoder;
import com.lorvalio.ysmplayer.player.FlyMultiInputAudioPlacorder;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.GLSurfaceVideoRecorder;

/**
 * 支持双音频文件
 */
public class FlyRtmpRecorder3A extends AbsFlyRtmpRecorder 
   implements Handler.Callback,IFlySnapshotListener{	

	private FlyAudioFileDecoder firstFileDecoder = new FlyAudioFileDecoder(0);
	private FlyAudioFileDecoder secondFileDecoder = new FlyAudioFileDecoder(1);
	/**
	 * Records which decoder currently feeds the placorder; switchMusicFile compares against it and
	 * getMusicFileDuration(-1) reads it.
	 */
	private FlyAudioFileDecoder activeFileDecoder = firstFileDecoder;
	/**
	 * Stays null until initRecorder runs, so the music getters and pause/resume throw
	 * NullPointerException if called earlier.
	 */
	private FlyMultiInputAudioPlacorder placorder = null;
	private IFlyMediaPlayerCallback playerListener = null;
        
	public FlyRtmpRecorder3A(GLSurfaceView preview, Activity activity) {
		messageHandler = new Handler(this);
		surfaceView = preview;	
		rtmpPublisher = new FlyRtmpPublisher2(messageHandler);
	}	
	
	public void setPlayerListener(IFlyMediaPlayerCallback listener){
		this.playerListener = listener;
	}
	
	/** 初始化音视频功能，根据参数设置初始化音视频捕获和发布组件，使状态转到可启动运行状态。
	 */
	@Override
	public boolean initRecorder(int screenRotation) {
		GLSurfaceVideoRecorder vr = null;
		// Only a non-null view that is not a GLSurfaceView is rejected; a null view passes the
		// check and is cast and handed to the recorder as null.
		if (surfaceView != null && !(surfaceView instanceof GLSurfaceView)){
			Log.e(TAG, "Please change view to GLSurfaceView!");
			return false;
		}
		// The recorder is created whether or not video is enabled, but it is stored in
		// videoRecorder and initialized only when video is enabled.
		vr = new GLSurfaceVideoRecorder(messageHandler, rtmpPublisher, (GLSurfaceView)surfaceView);
		
		if(isVideoEnabled()){
			if (useFixedOutputVideoSize){
				vr.setUseFixedOutputVideoSize(useFixedOutputVideoSize, fixedOutputVideoWidth, fixedOutputVideoHeight);
			}
			if(maskBitmap != null){
				vr.setMaskBitmap(maskBitmap);
			}
			videoRecorder = vr;
			if (!videoRecorder.initVideoRecorder(screenRotation)){
				return false;
			}					
		}
		
		// The placorder starts with the first decoder as its data provider, matching the initial
		// value of activeFileDecoder.
		placorder = new FlyMultiInputAudioPlacorder(messageHandler, firstFileDecoder, rtmpPublisher);
		
		firstFileDecoder.setPlayerListener(placorder);
		secondFileDecoder.setPlayerListener(placorder);
		// The requested rate is replaced by the best-fitting supported rate before the placorder
		// and the publisher use it, so both run at the same rate.
		audioSampleRate = FlyMediaUtils.findBestFitAudioSampeRate(audioSampleRate);
		placorder.setAudioBitrate(audioBitrate);
		if (!placorder.initRecorder(audioSampleRate)){
			return false;
		}
		audioRecorder = placorder;
		
		// The publisher is initialized after audio, so a failure here returns false with the video
		// and audio recorders already created and assigned.
		if (!rtmpPublisher.initPublisher(audioSampleRate)){
			return false;
		}

		// configure audio and video setting
		this.screenRotation = screenRotation;
		if(isVideoEnabled()){
			if (videoRecorder != null){
				videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
				videoRecorder.setCameraFps(videoFps);
				videoRecorder.setBandwidth(bandwidth);
				if (scaleOutputSizeToHalf){
					videoRecorder.setScaleOutputSizeToHalf(true);
				}
				if (doNotMirrorFrontCamera){
					videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);
				}
				if(useSimulatedScreenRotation){
					videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
				}
				videoRecorder.setSnapshotListener(this);
			}			
		}
		if (useHardwareEncodeOnVideo){
			rtmpPublisher.setHardwareEncoding(true);
		}
		rtmpPublisher.setAudioBitrate(audioBitrate);	
		if (audioMute){
			rtmpPublisher.muteAudio(audioMute);
		}
		if(videoMute){
			rtmpPublisher.muteVideo(videoMute);
		}
		if(useAudioOnlyMode){
			rtmpPublisher.setAudioOnlyMode(useAudioOnlyMode);
		}
		if (saveAudioToSeparateFile){
			rtmpPublisher.setSaveAudioToSeparateFile(saveAudioToSeparateFile);
		}
		return true;
	}	

	// 设置第一个音频文件
	public boolean setFirstMusicFile(String filePath){		
		return firstFileDecoder.prepare(filePath);
	}
	
	// 设置第二个音频文件
	public boolean setSecondMusicFile(String filePath){		
		return secondFileDecoder.prepare(filePath);
	}
	
	public void playMusic(){
		if (firstFileDecoder.isPrepared()){
			firstFileDecoder.start();
		}
		if (secondFileDecoder.isPrepared()){
			secondFileDecoder.start();
		}
	}
	
	public void stopMusic(){		
		firstFileDecoder.stop();
		secondFileDecoder.stop();
	}
	
	public boolean switchMusicFile(int idx){
		// Any positive idx means the second file and zero or negative means the first; switching
		// to the second needs it prepared first.
		if(idx > 0 && ! secondFileDecoder.isPrepared()){
			Log.w(TAG, "Second audio file not prepared!");
			return false;
		}
			
		// Selecting the decoder that is already active changes nothing, but the method still logs
		// and returns true.
		if(idx > 0 && secondFileDecoder.isPrepared() && activeFileDecoder == firstFileDecoder){
			// The incoming decoder is positioned at the placorder's current timestamp before it
			// becomes the provider. For example, at 42000 the second file continues from 42000
			// instead of restarting.
			secondFileDecoder.seekTo(placorder.getPlayerTimestamp());
			placorder.setDataProvider(secondFileDecoder);
			activeFileDecoder = secondFileDecoder;
		}else if (idx <= 0 && activeFileDecoder != firstFileDecoder){
			firstFileDecoder.seekTo(placorder.getPlayerTimestamp());
			placorder.setDataProvider(firstFileDecoder);
			activeFileDecoder = firstFileDecoder;
		}
		Log.w(TAG, "Switch audio file to: " + idx);
		return true;
	}

	public long getMusicTimestamp(){
		return placorder.getPlayerTimestamp();
	}
	
	public boolean isMusicPaused(){
		return placorder.isPaused();
	}
	
	public void pauseMusic(){
		placorder.pause();
	}
	
	public void resumeMusic(){
		placorder.resume();
	}
	
	public boolean isMusicPlayerRunning(){
		return placorder.isRunning();
	}
	
	public long getMusicFileDuration(int idx){
		// A negative idx asks for the active file, 0 for the first file, and any positive value
		// for the second.
		if (idx < 0){
			return activeFileDecoder.getFileDuration();
		}else if (idx == 0 ){
			return firstFileDecoder.getFileDuration();
		}else{
			return secondFileDecoder.getFileDuration();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj instanceof FlyMediaStatusMessage){			
			Log.i(TAG, msg.obj.toString());
			FlyMediaStatusMessage message = (FlyMediaStatusMessage) msg.obj;	
			// sender 12: audio file player
			if (message.getSenderId() == 12){
				switch (message.getMessageType())
				{
				case 1: // start
					if (playerListener != null){
						playerListener.playerStart(message.getSenderTag());
					}		
					break;
				case 2: // stop
					// A stop report from the file player stops both decoders before the listener
					// hears of it, so neither file keeps running on its own.
					this.stopMusic();
					if (playerListener != null){
						playerListener.playerStop(message.getSenderTag());
					}
					break;
				case 3: // error
					if (playerListener != null){
						playerListener.playerError(message.getSenderTag(), message.getIntValue(), message.getStrValue());
					}
					break;
				default:
					break;
				}			
				return true;
			}
		}
		return super.handleMessage(msg);
	}

	@Override
	public void stopEngine(){
		// Music is stopped before the base engine stops, so the decoders are halted first.
		this.stopMusic();
		super.stopEngine();
	}

}

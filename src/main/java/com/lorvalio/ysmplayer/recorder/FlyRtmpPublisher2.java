/*
 * Wraps a native RTMP publisher, addressed by an integer handle from n_CreatePublisher, that takes
 * raw or compressed audio and video through the IFlyMediaCompressedDataReceiver callbacks and
 * sends them to an RTMP server or saves them to a file. Every public method passes publisherId to
 * a native call, so initPublisher has to succeed first. The isStart flag, set by initAudioCodec
 * and cleared by uninitCodecs, gates most incoming-data callbacks and is what canReceiveData
 * reports. Status changes reach the Handler given at construction as FlyMediaStatusMessage
 * objects: 1 on connect, 2 on disconnect, 3 with an error code, 7 after the H.264 parameter sets
 * are sent.
 */
package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

public class FlyRtmpPublisher2 implements IFlyMediaCompressedDataReceiver
{
    /**
     * Event ids that publisherEventCallback switches on; the event value is used only for
     * PUBLISHER_ERROR, where it is passed on as the error code.
     */
    private final static int PUBLISHER_DISCONNECT = 0;
    private final static int PUBLISHER_CONNECT = 1;
    private final static int PUBLISHER_START = 2;
    private final static int PUBLISHER_STOP = 3;
    private final static int PUBLISHER_ERROR = 4;

    /**
     * Native handle; -1 means no publisher exists, and initPublisher destroys any handle of 0 or
     * more before creating a new one.
     */
    private int			publisherId = -1;

    /**
     * Defaults kept until replaced: initPublisher sets sampleRate, and setCodecInfo replaces each
     * value only with a positive argument. videoWidth and videoHeight also decide whether incoming
     * YUV frames are scaled.
     */
    private int sampleRate = 11025;
    private int numChannels = 1;
    private int videoWidth = 320;
    private int videoHeight = 240;
    private int frameRate = 15;
    private int keyFrameInterval = 30;
    
    private boolean		isConnected = false;
    private boolean		isStart = false;
    
    private Handler		messageHandler = null;
	
    static {
    	// A load failure is only logged, so the class still initialises and the first native call
    	// fails instead.
    	try {
    		System.loadLibrary("audiomixer");
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.i("FlyRtmpPublisher", "loadLibrary failed: " + e.getMessage());
		}
    }

    public FlyRtmpPublisher2(Handler messageHandler)
    {
    	this.messageHandler = messageHandler;
    }

    /**
     * Only connect, disconnect and error change state or notify the Handler; start and stop are
     * just logged, and unknown ids give a warning.
     */
    private void publisherEventCallback(int eventId, int eventValue)
    {
    	Log.i(this.toString(), "Got me: " + eventId + " " + eventValue);
        switch (eventId)
        {
        case PUBLISHER_DISCONNECT:
        	onDisconnect();
            break;
        case PUBLISHER_CONNECT:
            onConnect();
            break;
        case PUBLISHER_START:
        	Log.i(this.toString(),"Event: PUBLISHER_START");
            break;
        case PUBLISHER_STOP:
        	Log.i(this.toString(), "Event: PUBLISHER_STOP");
            break;
        case PUBLISHER_ERROR:
            onError(eventValue);
            break;

        default:
        	Log.w(this.toString(), "Unhandled Publisher event: " + eventId);
        }
    }

    /**
     * Any existing native publisher is destroyed before a new one is created. On a negative handle
     * it returns false, publisherId keeps that negative value and sampleRate is left unchanged,
     * since it is stored only on success.
     */
    public boolean initPublisher(int sampleRate)
    {
		if (publisherId >= 0)
			n_DestroyPublisher(publisherId);
		publisherId = n_CreatePublisher();
    	if (publisherId < 0)
		{
			Log.i(this.toString(), "n_CreatePublisher return: " + publisherId);
			return false;
		}
    	
    	this.sampleRate = sampleRate;
    	return true;
    }

    public boolean destroyPublisher()
    {
    	n_DestroyPublisher(publisherId);
        // Reset so a later initPublisher does not destroy the same handle a second time.
        publisherId = -1;
    	return true;
    }

    public int getVideoFps()
    {
        return n_GetFps(publisherId);
    }

    public double getBW()
    {
        return n_GetBandwidth(publisherId);
    }

    public void setVideoQuality(int quality)
    {
        n_SetVideoQuality(publisherId, quality);
    }
    
    public void setAudioBitrate(int bitrate)
    {
    	n_SetAudioBitrate(publisherId, bitrate);
    }

    public void setCodecInfo(int sampleRate, int numChannels, int videoWidth, int videoHeight,
            int frameRate, int keyFrameInterval)
    {
    	// A zero or negative argument keeps the stored value, and all six stored values are always
    	// passed on. With defaults, setCodecInfo(0, 2, 640, 480, -1, 0) sends 11025, 2, 640, 480,
    	// 15, 30, unless initPublisher changed the sample rate.
    	if(sampleRate>0)
    	  this.sampleRate = sampleRate;
    	if(numChannels>0)
      	  this.numChannels = numChannels;
    	if(videoHeight>0)
          this.videoHeight=videoHeight;
    	if(videoWidth>0)
          this.videoWidth=videoWidth;
    	if(frameRate>0)
          this.frameRate = frameRate;
    	if(keyFrameInterval>0)
          this.keyFrameInterval=keyFrameInterval;

        n_SetCodecInfo(publisherId, this.sampleRate, this.numChannels, this.videoWidth,
        		this.videoHeight, this.frameRate, this.keyFrameInterval);
    }
    
    public void setHardwareEncoding(boolean hw_encoding)
    {
    	n_SetHardwareEncoding(publisherId, hw_encoding);
    }

    public void muteAudio(boolean mute)
    {
    	n_MuteAudio(publisherId, mute);
    }
    
    public void muteVideo(boolean mute)
    {
        n_MuteVideo(publisherId, mute);
    }
    
    public void setAudioOnlyMode(boolean yes_no)
    {
    	n_SetAudioOnly(publisherId, yes_no);
    }
    
    public void setSaveAudioToSeparateFile(boolean yes_no)
    {
    	n_SetSaveAudioToSeparateFile(publisherId, yes_no);
    }

    public int initAudioCodec()
    {
    	// isStart is set before the native call and stays true whatever n_InitAudioCodec returns,
    	// so the gated data callbacks start forwarding from here.
    	isStart = true;
    	return n_InitAudioCodec(publisherId);
    }

    public int initVideoCodec()
    {
    	return n_InitVideoCodec(publisherId);
    }

    public void uninitCodecs()
    {
    	// Cleared before the native teardown so the gated data callbacks return early from now on.
    	isStart = false;
    	n_UninitCodecs(publisherId);
    }

    /*
     * The URL should be rtmp://xxx.xxx.xxx.xxx[:1935]/app_name/stream_name
     */
    public boolean startPublish(String publishUrl)
    {   	
    	if(publishUrl == null)
    		return false;
    	
    	String[] strings = publishUrl.split("/");
    	if (strings.length < 5)
    	{
    		Log.e(this.toString(), "RTMP URL not correct: " + publishUrl);
    		return false;
    	}

    	Log.i(this.toString(), "RTMP URL: " + publishUrl);
    	
    	String hostName = strings[2];
    	String streamName = strings[strings.length-1];
        String appName = strings[3];
    	for (int i = 4; i < strings.length - 1; i++)
			appName += "/" + strings[i];

    	// Default RTMP port; a port part that is not a number is ignored, leaving 1935 while the
    	// host still loses its colon suffix.
    	int port = 1935;
    	String[] subStrings = hostName.split(":");
    	if (subStrings.length > 1)
    	{
    		hostName = subStrings[0];
    		try {
				port = Integer.parseInt(subStrings[1]);
			} catch (NumberFormatException e) {
			}
    	}

        // A return of 0 does not set isConnected; only onConnect sets it.
        int ret = n_ConnectToServer(publisherId, hostName, port, appName, streamName);
        if (ret != 0) {
            Log.e(this.toString(), "ConnectToServer failed: " + ret);
            return false;
        }
        return true;
    }
    
    private void notifyStatusChange(int changeType, int value)
    {
 	   if (messageHandler != null)
       {
 		   // The constructor argument is 3 here, where FlyUDPAudioRecorder uses 2; the message
 		   // type and int value carry the status code and its value.
 		   FlyMediaStatusMessage msg = new FlyMediaStatusMessage(3);
 		   msg.setMessageType(changeType);
 		   msg.setIntValue(value);
 		   Message message = messageHandler.obtainMessage();
           message.obj = msg;
  		   messageHandler.sendMessage(message);
       }
    }

    public void stopPublish()
    {
    	// Cleared at once rather than waiting for a disconnect event.
    	isConnected = false;
    	n_DisConnectFromServer(publisherId);
    }
    
    public boolean startSaveToFile(String filePath)
    {
    	return n_StartSaveToFile(publisherId, filePath);
    }
    
    public void stopSaveToFile()
    {
    	n_StopSaveToFile(publisherId);
    }
    
    public boolean isSavingToFile()
    {
    	return n_IsSavingToFile(publisherId);
    }

    public boolean pause()
    {
    	return n_PauseSavingToFile(publisherId);
    }

    public boolean resume()
    {
    	return n_ResumeSavingToFile(publisherId);
    }

    private void onConnect()
    {
    	Log.i(this.toString(), "Event: onConnect");
        isConnected = true;
        notifyStatusChange(1, 0);
    }

    private void onDisconnect()
    {
    	Log.i(this.toString(), "Event: onDisconnect");
    	isConnected = false;
        notifyStatusChange(2, 0);
    }
    
    private void onError(int errorCode)
    {
    	Log.i(this.toString(), "Event: onError " + errorCode);
    	notifyStatusChange(3, errorCode);
    }

    @Override
    public void onRecvAudioData(byte[] data, int len) {    	
        // Unlike the other data callbacks this one is not gated by isStart, so raw audio is
        // forwarded whenever it arrives.
        n_SendAudioData(publisherId, data, len);
    }

    @Override
    public void onRecvVideoData(byte[] Y, byte[] U, byte[] V, int w, int h)
    {
    	if (!isStart)
    		return;
    	
        // Frames of the configured size go straight through; any other size is scaled by native
        // code, so a 640x480 frame becomes 320x240 with the defaults.
        if (videoWidth == w && videoHeight == h)
            n_SendVideoData(publisherId, Y, U, V, w, h);
        else
        	n_SendVideoDataWithScale(publisherId, Y, U, V, w, h, videoWidth, videoHeight);
    }
    
    @Override
    public void onRecvVideoDataNV21(byte[] YUV, int w, int h, boolean vertical_flip, int rotate_degree)
    {
    	Log.e(this.toString(), "onRecvVideoDataNV21 not implemented!");
    }

	@Override
	public boolean canReceiveData() {
		return isStart;
	}

	@Override
	public boolean canReceiveVideoData()
	{
		return isStart;
	}
	
	@Override
	public long getVideoStartTime()
	{
		// Integer division of the native value by 1000, so 5123456 gives 5123.
		return n_GetVideoStartTime(publisherId)/1000;
	}
	
	@Override
	public void onRecvVideoDataRGBA(byte[] data, int w, int h, boolean vertical_flip, int rotate_degree)
	{
	    if (!isStart)
        {
            return;
        }
	    
	    // Only pixel counts are compared, so a 240x320 frame passes with a 320x240 setting; frames
	    // with another count are logged and dropped.
	    if (videoWidth * videoHeight != w * h)
	    {
	        Log.e(this.toString(), "onRecvVideoDataRGBA: scale not implemented!");
	        return;
	    }
	    
	    n_SendVideoDataRGBA(publisherId, data, w, h, rotate_degree, vertical_flip);
	}
	
	@Override
	public void onRecvCompressedVideoData(byte[] data, int len, long timestamp, boolean is_key_frame)
	{
	    if (!isStart)
        {
            return;
        }
	    n_SendCompressedVideoData(publisherId, data, len, timestamp, is_key_frame);
	}
	
	@Override
	public void onRecvCompressedAudioData(byte[] data, int len, long timestamp)
	{
	    if (!isStart)
        {
            return;
        }
	    n_SendCompressedAudioData(publisherId, data, len, timestamp);
	}
	
	@Override
	public void onRecvConfigurationData(byte[] sps_nal, int sps_size, byte[] pps_nal, int pps_size)
	{
	    if (!isStart)
        {
            return;
        }
	    
	    // SPS and PPS are sent first, then status 7 is posted to the Handler.
	    n_SendH264VideoHead(publisherId, sps_nal, sps_size, pps_nal, pps_size);
	    notifyStatusChange(7, 0);
	}

    /*
     * JNI native functions
     */
    private native int n_CreatePublisher();

    private native int n_DestroyPublisher(int publisherId);

    private native int n_ConnectToServer(int publisherId, String host, int port, String appName,
            String streamName);

    private native void n_DisConnectFromServer(int publisherId);

    private native void n_SendH264VideoHead(int publisherId, byte[] sps_data, int sps_size, byte[] pps_data, int pps_size);

    private native void n_SendAudioData(int publisherId, byte[] data, int len);

    private native void n_SendVideoData(int publisherId, byte[] Y, byte[] U, byte[] V, int w, int h);

    private native void n_SendVideoDataWithScale(int publisherId, byte[] Y, byte[] U, byte[] V, int src_w, int src_h, int dst_w, int dst_h);
    
    private native void n_SendVideoDataRGBA(int publisherId, byte[] data, int w, int h, int rotate_degree, boolean vertical_flip);
    
    private native long n_GetVideoStartTime(int publisherId);

    private native boolean n_StartSaveToFile(int publisherId, String filePath);

    private native int n_StopSaveToFile(int publisherId);

    private native boolean n_IsSavingToFile(int publisherId);

    private native void n_MuteAudio(int publisherId, boolean bMute);

    private native void n_MuteVideo(int publisherId, boolean bMute);
    
    private native void n_SetAudioOnly(int publisherId, boolean bYesNo);
    
    private native void n_SetSaveAudioToSeparateFile(int publisherId, boolean bYesNo);

    private native boolean n_PauseSavingToFile(int publisherId);

    private native boolean n_ResumeSavingToFile(int publisherId);

    private native int n_InitAudioCodec(int publisherId);

    private native int n_InitVideoCodec(int publisherId);

    private native void n_UninitCodecs(int publisherId);

    private native void n_SetHardwareEncoding(int publisherId, boolean hw_encoding);
    
    private native void n_SetCodecInfo(int publisherId, int sampleRate, int numChannels,
            int videoWidth, int videoHeight, int frameRate, int keyFrameInterval);

    private native int n_GetFps(int publisherId);

    private native double n_GetBandwidth(int publisherId);

    private native void n_SetVideoQuality(int publisherId, int videoQuality);
    
    private native void n_SetAudioBitrate(int publisherId, int audioBr);
    
    private native void n_SendCompressedVideoData(int publisherId, byte[] data, int len, long timestamp, boolean is_key_frame);
    
    private native void n_SendCompressedAudioData(int publisherId, byte[] data, int len, long timestamp);
}

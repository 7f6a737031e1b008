/*
 * Runs the same audio, video and publisher session, but video always goes through a GPU-image
 * recorder: GpuImageVideoRecorderHardware on API 16+ unless software encoding is requested, and
 * GpuImageVideoRecorder otherwise. initRecorder must run before start, just as in the file
 * recorder, and start opens the publisher before the recorders. This class checks that the camera
 * exists in startPreview, fixes the channel count at 1 in the codec info, and sets no audio
 * bitrate or sample rate on the audio recorder. Its setWriteFlag drops the player's ignore bytes
 * on the first call made in the process.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.FlyCameraUtil;
import com.lorvalio.ysmplayer.recorder.FlyFilePublisher;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

public class FlyGPUImageFileRecorder implements Handler.Callback {

    private static String TAG = FlyGPUImageFileRecorder.class.getName();
    /**
     * Static, so one flag is shared by every instance in the process; only the first setWriteFlag
     * call by any instance sees it as true.
     */
    private static boolean firstStart = true;

    private boolean recorderRunning = false;

    private IFlyVideoRecorderController  videoRecorder = null;
    private FlyAudioRecorder audioRecorder = null;

    private FlyFilePublisher filePublisher = null;


    /**
     * Values above zero enable video through isVideoEnabled; zero or less means audio only.
     */
    private int publisherMode = 1;


    /**
     * Defaults that initRecorder overwrites with 640x480 or 320x240; fps becomes 30 or 24 there as
     * well.
     */
    private int cameraVideoWidth = 640;
    private int cameraVideoHeight = 480;


    private int screenRotation  = 0;

    /**
     * When enabled, the simulated value replaces screenRotation in start's width and height swap.
     */
    private boolean useSimulatedScreenRotation = false;
    private int     simulatedScreenRotation = 0;

    private int videoFps = 24;
    /**
     * Passed unchanged to setCodecInfo; no method here changes them.
     */
    private int videoQuality = 6;
    private int keyFrameInterval = 60;

    private boolean cropVideo = true; //crop do not stretch;
    private boolean useSoftwareEncodingOnVideo = false;
    private boolean useHighQualitySoftwareEncoding = false;

    private int cameraFacing = 0;

    private int audioSampleRate = 44100;

    /**
     * The audio and video recorders post status messages through this handler to handleMessage.
     */
    private Handler messageHandler = null;

    private IFlyMediaCallback statusCallback = null;

    private SurfaceView mSurfaceView = null;
    private Activity mActivity = null;

    public FlyGPUImageFileRecorder(int contentType, SurfaceView view,Activity a)
    {
        messageHandler = new Handler(this);

        publisherMode = contentType;

        mSurfaceView = view;
        mActivity = a;

        filePublisher = new FlyFilePublisher();
        audioRecorder = new FlyAudioRecorder(messageHandler, filePublisher);
    }

    public void setSoftwareEncode(boolean enable, boolean highQuality)
    {
        useSoftwareEncodingOnVideo = enable;
        useHighQualitySoftwareEncoding = highQuality;
    }
    public void setTestMode(int testMode)
    {
        if (videoRecorder != null)
            videoRecorder.setTestMode(testMode);
    }
    public boolean isHardwareEncoderOnVideo()
    {
        // False before initRecorder (null fails instanceof) and on the software
        // GpuImageVideoRecorder path.
        if ( videoRecorder instanceof GpuImageVideoRecorderHardware)
            return true;
        else
            return  false;
    }
    public void setStatusCallback(IFlyMediaCallback callback)
    {
        statusCallback = callback;
    }

    /**
     * Steps are audio init, then video setup, then publisher init; it stops with false at the
     * first failure and keeps the earlier steps.
     */
    public boolean initRecorder(int rotation)
    {
        if(false == audioRecorder.initRecorder())
        {
            return false;
        }

        if (this.isVideoEnabled())
        {
            // Example: on API 18 with software encoding off, the result is the hardware GPU
            // recorder at 640x480 and 30 fps. With software encoding and high quality on, the
            // result is GpuImageVideoRecorder at 640x480 and 24 fps.
            if (Build.VERSION.SDK_INT >= 16 && useSoftwareEncodingOnVideo == false)
            {
                //hardware encode only on API 16+
                cameraVideoWidth = 640;
                cameraVideoHeight = 480;
                videoFps = 30;
                videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, mActivity, filePublisher,mSurfaceView);

            }
            else
            {
                if (useHighQualitySoftwareEncoding) {
                    cameraVideoWidth = 640;
                    cameraVideoHeight = 480;
                }
                else {
                    cameraVideoWidth = 320;
                    cameraVideoHeight = 240;
                }

                videoFps = 24;
                videoRecorder = new GpuImageVideoRecorder(messageHandler, mActivity, filePublisher,mSurfaceView);
            }
            screenRotation = rotation;
            if(false == videoRecorder.initVideoRecorder(rotation))
            {
                return false;
            }

            // The wide-screen portrait flag is always false here, and no mirror or UV settings are
            // forwarded.
            videoRecorder.setCameraResolution(cameraVideoWidth, cameraVideoHeight, cropVideo, false);
            videoRecorder.setCameraFps(videoFps);
        }

        if (false  == filePublisher.initPublisher(publisherMode))
            return false;

        return true;
    }
    /**
     * Stops first so the publisher is not destroyed mid-session; the video recorder is destroyed
     * only if it was created.
     */
    public void destroyRecorder()
    {
        this.stop();

        filePublisher.destroyPublisher();

        if (videoRecorder != null)
            videoRecorder.destroyVideoRecorder();
    }

    private boolean isVideoEnabled()
    {
        return publisherMode > 0;
    }

    /**
     * Returns null in audio-only mode or before initRecorder.
     */
    public List<String> getSupportedColorEffects()
    {
        if (isVideoEnabled())
        {
            if (videoRecorder != null)
                return videoRecorder.getSupportedColorEffects();
        }
        return null;
    }

    public void setColorEffect(String effectName)
    {
        if (isVideoEnabled())
        {
            if (videoRecorder != null)
                videoRecorder.setColorEffect(effectName);
        }
    }

    public boolean isRunning()
    {
        // Also true while the audio recorder reports running, even if recorderRunning is false.
        return recorderRunning || audioRecorder.isRunning();
    }

    public boolean startPreview(int cameraType)
    {
         cameraFacing = cameraType;

        if(isVideoEnabled()) {
            // The facing is stored before the camera check, so start still uses it after this
            // returns false.
            if(FlyCameraUtil.hasCamera(cameraFacing) == false)
            {
                Log.e(TAG,"startPreview: camera facing not supported: " + cameraFacing);
                return false;
            }
            return videoRecorder.startPreview(cameraFacing);
        }
        return false;
    }

    public void stopPreview()
    {
        if(isVideoEnabled()) {

            videoRecorder.stopPreview();
        }
    }

    public void setCameraFacing(int cameraType)
    {
        cameraFacing = cameraType;
    }

    /**
     * Stored for the next start and forwarded to any existing video recorder.
     */
    public void setScreenRotation(int rotation)
    {
        screenRotation = rotation;
        if (videoRecorder != null)
            videoRecorder.setScreenRotation(screenRotation);
    }

    public void setSimulatedScreenRotation(boolean enabled, int orientation)
    {
        useSimulatedScreenRotation = enabled;
        simulatedScreenRotation = orientation;
        if (videoRecorder != null)
            videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
    }

    /**
     * Requires that initRecorder has created a video recorder.
     */
    public void changeCameraZoom(int zoom)
    {
        videoRecorder.setCameraZoom(zoom);
    }

    public int getCameraMaxZoom()
    {
        return videoRecorder.getCameraMaxZoom();
    }

    public boolean start(String url, boolean cloudOutput)
    {
        Log.i(TAG, "start: " + url);
        if(true == isVideoEnabled()) {

            int screenRot = screenRotation;
            if (useSimulatedScreenRotation)
            {
                screenRot = simulatedScreenRotation;
            }
            // With cropping on, 640x480 becomes 480x480; with cropping off it stays 640x480.
            int realVideoWidth = cropVideo ? cameraVideoHeight : cameraVideoWidth;
            int realVideoHeight = cameraVideoHeight;

            if (screenRot == Surface.ROTATION_0 || screenRot == Surface.ROTATION_180)
            {
                // The channel count is fixed at 1 in every setCodecInfo call in this class. At
                // ROTATION_0 or ROTATION_180 the height goes in the width position, so 640x480 is
                // declared as 480x640.
                filePublisher.setCodecInfo(audioSampleRate, 1, realVideoHeight, realVideoWidth, videoFps, keyFrameInterval, videoQuality);
            }
            else
            {
                filePublisher.setCodecInfo(audioSampleRate, 1, realVideoWidth, realVideoHeight, videoFps, keyFrameInterval, videoQuality);
            }
        }else
        {
            filePublisher.setCodecInfo(audioSampleRate, 1, 0, 0, 0, 0, videoQuality);
        }


        // Cloud output keeps write flag 0 until setWriteFlag(int) sets it to 1.
        if (cloudOutput)
            filePublisher.setWriteFlag(0);
        else
            filePublisher.setWriteFlag(1);

        // The publisher opens first, and a failed preview stops it again before returning false.
        if (false ==  filePublisher.startPublish(url))
        {
            return false;
        }

        if (isVideoEnabled())
        {
            // For video, only startPreview is called here; stop still calls both stopPreview and
            // stopRecording.
            if (false == videoRecorder.startPreview(cameraFacing))
            {
                filePublisher.stopPublish();
                return false;
            }
        }

        // Set before audio starts so that the stop call on audio failure actually tears down the
        // publisher and video.
        recorderRunning = true;
        if (false == audioRecorder.startRecording())
        {
            this.stop();
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean stop()
    {
        // Repeated calls return true without side effects.
        if (!recorderRunning)
        {
            return true;
        }
        Log.i(TAG, "stop");
        recorderRunning = false;
        filePublisher.stopPublish();

        if (isVideoEnabled())
        {
            videoRecorder.stopPreview();
            videoRecorder.stopRecording();
        }
        audioRecorder.stopRecording();
        return true;
    }

    public void setWriteFlag(int playerAudioIgnore)
    {
        //set audio ingore here
        int playerRBIgnore = playerAudioIgnore;
        // Example: on the first call in the process, a player value of 4096 with a recorder buffer
        // of 2048 gives 2048. Later calls give 6144.
        int recorderRBIgnore = audioRecorder.getAudioOutputBuffer();

        if (firstStart) {
            firstStart = false;
            playerRBIgnore = 0;//ignore first playerbuffer
        }

        int totalIgnore = playerRBIgnore + recorderRBIgnore;
        Log.w(TAG,"setWriteFlag: player ignore = " + playerRBIgnore + ",  recorder ignore = " + recorderRBIgnore);

        filePublisher.setAudioIgnoreBytes(totalIgnore);
        filePublisher.setWriteFlag(1);
    }

    /**
     * The video recorder is paused only when it exists.
     */
    public void pause()
    {
        if (videoRecorder != null)
            videoRecorder.pause();
        audioRecorder.pause();
        filePublisher.pause();
    }
    public boolean enableMicEcho(boolean enabled){
        return  audioRecorder.enableMicEcho(enabled);
    }
    public boolean isMicEchoEnabled(){
        return audioRecorder.isMicEchoEnabled();
    }
    public  void setMicEchoVolume(int volume)
    {
        audioRecorder.setVolume(volume);
    }
    /**
     * The publisher resumes at pts before the recorders feed it; the video recorder resumes if it exists.
     */
    public void resume(long pts)
    {
        filePublisher.resume(pts);

        audioRecorder.resume();

        if (videoRecorder != null)
            videoRecorder.resume(pts);
    }

    public int getVideoFps()
    {
        return filePublisher.getVideoFps();
    }
    public long getAudioPts()
    {
        return filePublisher.getWriterAudioPts();
    }
    public double getBW()
    {
        return filePublisher.getBW();
    }

    /**
     * Non-status objects, or a missing callback, return false; every other status message returns
     * true, even when unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.obj instanceof  FlyMediaStatusMessage)
        {
            Log.i(TAG, message.obj.toString());

            FlyMediaStatusMessage statusMessage = (FlyMediaStatusMessage) message.obj;
            // Sender 2 maps types 1, 2 and 3 to engineStart, engineStop and engineError.
            if (statusMessage.getSenderId() == 2)
            {
                if (statusCallback == null)
                {
                    Log.w(TAG, "statusCallback == null!");
                    return false;
                }
                switch(statusMessage.getMessageType())
                {
                    case 1:
                        statusCallback.engineStart();
                        break;
                    case 2:
                        statusCallback.engineStop();
                        break;
                    case 3:
                        statusCallback.engineError(statusMessage.getIntValue(), statusMessage.getStrValue());
                        break;

                    default:
                        Log.e(TAG, "Message not implemented: " + statusMessage.getMessageType());
                        break;
                }
            }
            else if (statusMessage.getSenderId() == 1)
            {
                // Sender 1 only passes type 3 on, as engineError.
                if (statusCallback == null)
                {
                    Log.w(TAG, "statusCallback == null!");
                    return false;
                }
                switch(statusMessage.getMessageType())
                {
                    case 3:
                        statusCallback.engineError(statusMessage.getIntValue(), statusMessage.getStrValue());
                        break;
                    default:
                        Log.e(TAG, "Message not implemented: " + statusMessage.getMessageType());
                        break;
                }
            }

            return true;
        }
        else
        {
            Log.e(TAG, "Unknown message received!");
            return  false;
        }
    }
}

/*
 * Ties one audio recorder, one video recorder and one file publisher into a single capture-to-file
 * session, and passes their status messages on to an IFlyMediaCallback. The constructor builds the
 * publisher and the audio recorder around a Handler that calls back into handleMessage.
 * initRecorder then chooses one of four video recorder classes from the API level, the
 * software-encode flag and the GPU-filter flag, and readies the publisher. start sets codec
 * parameters from the stored settings, opens the publisher, and then starts video and audio; stop
 * and destroyRecorder take the session down. Encoding and filter choices are read only in
 * initRecorder, so they must be set before it.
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
import com.lorvalio.ysmplayer.recorder.FlyFilePublisher;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

/**
 * Implements Handler.Callback so the Handler made in the constructor delivers status messages to
 * handleMessage on the Looper thread that constructed this object.
 */
public class FlyFileRecorder implements Handler.Callback {

    private static String TAG = FlyFileRecorder.class.getName();

    private boolean recorderRunning = false;

    private IFlyVideoRecorderController  videoRecorder = null;
    private FlyAudioRecorder audioRecorder = null;

    private FlyFilePublisher filePublisher = null;


    /**
     * Content type given to the publisher; any value above zero turns video on through
     * isVideoEnabled, and zero or less records audio only.
     */
    private int publisherMode = 1;


    /**
     * Defaults only: initRecorder overwrites them with 640x480 or 320x240 before start reads them.
     */
    private int cameraVideoWidth = 640;
    private int cameraVideoHeight = 480;


    /**
     * Holds a Surface.ROTATION_* value; start uses it to decide whether width and height are
     * swapped in the codec info.
     */
    private int screenRotation  = 0;

    /**
     * When enabled, simulatedScreenRotation replaces screenRotation in start's orientation check,
     * and both are also forwarded to the video recorder.
     */
    private boolean useSimulatedScreenRotation = false;
    private int     simulatedScreenRotation = 0;

    /**
     * initRecorder sets fps to 30 on the hardware path and 24 on the software path; quality and
     * key-frame interval are passed unchanged to setCodecInfo, and no method here changes them.
     */
    private int videoFps = 24;
    private int videoQuality = 6;
    private int keyFrameInterval = 60;

    private boolean cropVideo = true; //crop do not stretch;
    private boolean useSoftwareEncodingOnVideo = false;
    private boolean useHighQualitySoftwareEncoding = false;

    private boolean enableGPUFilter = false;

    private int cameraFacing = 0;

    private boolean wildScreenModePortrait = false;
    private boolean doNotMirrorFrontCamera = false;

    /**
     * Sent to the video recorder during initRecorder only when true, and sent at once by
     * setWriteFlag's sibling setter setWrongUVColor.
     */
    private boolean wrongUVColor = false;

    /**
     * Sample rate, bitrate and channel count are applied to the audio recorder and publisher in
     * start, not in initRecorder.
     */
    private int audioSampleRate = 44100;
    private int audioBitrate = 128*1000;

    private int channelNumber = 1;

    /**
     * The audio and video recorders both receive this handler and post FlyMediaStatusMessage
     * objects through it.
     */
    private Handler messageHandler = null;

    private IFlyMediaCallback statusCallback = null;

    private SurfaceView mSurfaceView = null;
    private Activity mActivity = null;

    public FlyFileRecorder(int contentType, SurfaceView view,Activity a)
    {
        // contentType becomes publisherMode; the audio recorder gets the same publisher instance
        // that any video recorder later receives.
        Log.i(TAG, "FlyFileRecorder: mode = " + contentType);
        messageHandler = new Handler(this);

        publisherMode = contentType;

        mSurfaceView = view;
        mActivity = a;

        filePublisher = new FlyFilePublisher();
        audioRecorder = new FlyAudioRecorder(messageHandler, filePublisher);
    }

    public void enableSoftwareFilter(boolean enable){
        enableGPUFilter = enable;
    }

    public void setSoftwareEncode(boolean enable, boolean highQuality)
    {
        useSoftwareEncodingOnVideo = enable;
        useHighQualitySoftwareEncoding = highQuality;
    }

    public boolean isHardwareEncoderOnVideo()
    {
        // Returns false before initRecorder, because videoRecorder is still null and instanceof
        // fails on null.
        if (videoRecorder instanceof FlyVideoRecorderHardware || videoRecorder instanceof GpuImageVideoRecorderHardware)
            return true;
        else
            return  false;
    }
    public void setTestMode(int testMode)
    {
        // Takes effect only after initRecorder has created a video recorder; before that the call
        // is ignored.
        if (videoRecorder != null)
            videoRecorder.setTestMode(testMode);
    }

    public void setStatusCallback(IFlyMediaCallback callback)
    {
        statusCallback = callback;
    }

    /**
     * Steps run in order: audio init, then video recorder creation and setup, then publisher init.
     * It returns false at the first step that fails and leaves the earlier steps as they are.
     */
    public boolean initRecorder(int rotation)
    {
        if(false == audioRecorder.initRecorder())
        {
            return false;
        }

        if (this.isVideoEnabled())
        {
            // Example: on API 21 with software encoding off and the GPU filter on, the result is
            // GpuImageVideoRecorderHardware at 640x480 and 30 fps. On API 15, or with software
            // encoding on and high quality off, the result is FlyVideoRecorder at 320x240 and 24
            // fps.
            if (Build.VERSION.SDK_INT >= 16 && useSoftwareEncodingOnVideo == false)
            {
                //hardware encode only on API 16+
                cameraVideoWidth = 640;
                cameraVideoHeight = 480;
                videoFps = 30;
                if (enableGPUFilter)
                    videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, mActivity, filePublisher,mSurfaceView);
                else
                    videoRecorder = new FlyVideoRecorderHardware(messageHandler, filePublisher,mSurfaceView);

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
                if (enableGPUFilter)
                    videoRecorder = new GpuImageVideoRecorder(messageHandler, mActivity, filePublisher,mSurfaceView);
                else
                    videoRecorder = new FlyVideoRecorder(messageHandler, filePublisher, mSurfaceView);
            }
            // The init rotation becomes the rotation that start uses, unless setScreenRotation
            // changes it later.
            screenRotation = rotation;
            if(false == videoRecorder.initVideoRecorder(rotation))
            {
                return false;
            }

            // Resolution and fps are applied only after initVideoRecorder succeeds; the
            // wide-screen portrait flag is passed here and nowhere else.
            videoRecorder.setCameraResolution(cameraVideoWidth, cameraVideoHeight, cropVideo, wildScreenModePortrait);
            videoRecorder.setCameraFps(videoFps);

            // The mirror and UV flags are forwarded only when true, so a false value is never sent
            // at init.
            if (doNotMirrorFrontCamera)
                videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);

            if (wrongUVColor)
                videoRecorder.setWrongUVColor(wrongUVColor);
        }

        // Runs in audio-only mode as well, where no video recorder exists.
        if (false  == filePublisher.initPublisher(publisherMode))
            return false;

        return true;
    }
    public void destroyRecorder()
    {
        // stop runs first so publishing and capture end before the publisher is destroyed. The
        // video recorder is destroyed only if initRecorder created one.
        this.stop();

        filePublisher.destroyPublisher();

        if (videoRecorder != null)
            videoRecorder.destroyVideoRecorder();
    }

    public void setAudioRecorderSampleRate(int sampleRate)
    {
        audioSampleRate = sampleRate;
    }
    public void setChannelNumber(int channels)
    {
        channelNumber = channels;
    }
    public void setCropOutputImage(boolean crop)
    {
        cropVideo = crop;
    }
    public void setWildScreenPortraitMode(boolean mode)
    {
        wildScreenModePortrait = mode;
    }
    public void setDoNotMirrorFrontCamera(boolean flag)
    {
        doNotMirrorFrontCamera = flag;
    }
    private boolean isVideoEnabled()
    {
        return publisherMode > 0;
    }

    /**
     * Returns null in audio-only mode or before initRecorder has created the video recorder.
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

    public void setWrongUVColor(boolean enable)
    {
        // Stored so that a later initRecorder applies it, and also pushed to an existing video
        // recorder straight away.
        wrongUVColor = enable;
        if (isVideoEnabled())
        {
            if (videoRecorder != null)
                videoRecorder.setWrongUVColor(wrongUVColor);
        }
    }

    public boolean isRunning()
    {
        // True after a successful start until stop, and also whenever the audio recorder reports
        // that it is running on its own.
        return recorderRunning || audioRecorder.isRunning();
    }

    /**
     * Precondition: initRecorder has succeeded in video mode. The facing is stored for start, and
     * audio-only mode returns false.
     */
    public boolean startPreview(int cameraType)
    {
        cameraFacing = cameraType;
        if(isVideoEnabled()) {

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
    public void setScreenRotation(int rotation)
    {
        // Stored for the next start, and forwarded to the live video recorder if one exists.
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
     * Requires a video recorder, so initRecorder must have run in video mode.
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
            // Example: at 640x480 with cropping on, the width becomes 480 and the frame is
            // 480x480; with cropping off it stays 640x480.
            int realVideoWidth = cropVideo ? cameraVideoHeight : cameraVideoWidth;
            int realVideoHeight = cameraVideoHeight;

            // For ROTATION_0 or ROTATION_180 the height goes in the width position, so an
            // uncropped 640x480 is declared as 480x640; ROTATION_90 and ROTATION_270 keep 640x480.
            if (screenRot == Surface.ROTATION_0 || screenRot == Surface.ROTATION_180)
            {
                // The channel count passed here matches the value given to the audio recorder.
                filePublisher.setCodecInfo(audioSampleRate, channelNumber, realVideoHeight, realVideoWidth, videoFps, keyFrameInterval, videoQuality);
            }
            else
            {
                filePublisher.setCodecInfo(audioSampleRate, channelNumber, realVideoWidth, realVideoHeight, videoFps, keyFrameInterval, videoQuality);
            }
        }else
        {
            // Audio-only mode declares zero video width, height, fps and key-frame interval.
            filePublisher.setCodecInfo(audioSampleRate, channelNumber, 0, 0, 0, 0, videoQuality);
        }

        audioRecorder.setSampleRate(audioSampleRate);
        audioRecorder.setChannelNumber(channelNumber);
        filePublisher.setAudioBitrate(audioBitrate);

        // Cloud output starts with write flag 0 and changes to 1 only when setWriteFlag(int) is
        // called; local output starts at 1.
        if (cloudOutput)
            filePublisher.setWriteFlag(0);
        else
            filePublisher.setWriteFlag(1);

        // The publisher starts before any recorder, and a failure in either video step stops it
        // again before returning false.
        if (false ==  filePublisher.startPublish(url))
        {
            return false;
        }

        if (isVideoEnabled())
        {
            if (false == videoRecorder.startPreview(cameraFacing))
            {
                filePublisher.stopPublish();
                return false;
            }

            if (false == videoRecorder.startRecording())
            {
                filePublisher.stopPublish();
                return false;
            }
        }

        // The flag is set before audio starts so that the stop call on audio failure does not
        // return early, and instead stops the publisher and video.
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
        // A second call, or a call before any start, returns true and does nothing; otherwise the
        // order is publisher, then video preview and recording, then audio.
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
        // The bytes to skip are the player's share plus the audio recorder's output buffer; for
        // example, 4096 + 2048 = 6144 goes to setAudioIgnoreBytes before the write flag becomes 1.
        int recorderRBIgnore = audioRecorder.getAudioOutputBuffer();

        int totalIgnore = playerRBIgnore + recorderRBIgnore;
        Log.w(TAG,"setWriteFlag: player ignore = " + playerRBIgnore + ",  recorder ignore = " + recorderRBIgnore);

        filePublisher.setAudioIgnoreBytes(totalIgnore);

        filePublisher.setWriteFlag(1);
    }
    /**
     * Pauses the video recorder (if there is one), then audio, then the publisher.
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
    public  void setMicVolume(int volume)
    {
        audioRecorder.setVolume(volume);
    }
    public void resume(long pts)
    {
        // The publisher resumes at pts first, then audio, then video with the same pts.
        filePublisher.resume(pts);

        audioRecorder.resume();

        if (videoRecorder != null)
            videoRecorder.resume(pts);
    }

    /**
     * All three statistics come from the publisher, not from the recorders.
     */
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

    @Override
    public boolean handleMessage(Message message) {
        // Returns false for any obj that is not a FlyMediaStatusMessage, or when no callback is
        // set. Otherwise it returns true, including for unhandled types and senders other than 1
        // and 2.
        if (message.obj instanceof  FlyMediaStatusMessage)
        {
            Log.i(TAG, message.obj.toString());

            FlyMediaStatusMessage statusMessage = (FlyMediaStatusMessage) message.obj;
            // Sender 2 maps type 1 to engineStart, 2 to engineStop and 3 to engineError.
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
                // Sender 1 only forwards type 3 as engineError; other types are logged.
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

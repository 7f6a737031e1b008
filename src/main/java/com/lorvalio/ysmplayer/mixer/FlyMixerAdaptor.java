/*
 * Wraps a native audio mixer identified by the integer handle mixerId, which initMixer obtains and
 * every public instance method passes to a native call, so initMixer must come first. Mixer start
 * and stop events reach mixerEventCallback and become status messages posted to the Handler, and
 * decoded video frames are forwarded to the IFlyMediaDataReceiver. When the hardware audio encoder
 * is enabled, PCM arriving in onReceivePcmAudioData goes to an AacEncoder, and its encoded frames
 * return through frameReceived to be written into the native mixer.
 */
package com.lorvalio.ysmplayer.mixer;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.player.IFlyMediaDataProvider;
import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.recorder.AacEncoder;
import com.lorvalio.ysmplayer.recorder.EncodedFrameListener;

public class FlyMixerAdaptor implements IFlyMediaDataProvider, EncodedFrameListener {
    /**
     * getName gives the fully qualified class name, so log lines carry the package as well.
     */
    private static String TAG = FlyMixerAdaptor.class.getName();
    /**
     * Event codes matched in mixerEventCallback; any other value is logged as unhandled.
     */
    private static final int MIXER_STOP = 0;
    private static final int MIXER_START = 1;
    private static final int MIXER_ERROR = 2;

    /**
     * Handle passed to every native instance call; -1 means no mixer exists, both before initMixer
     * and after destroyMixer.
     */
    private int mixerId = -1;
    private Handler messageHandler = null;
    private IFlyMediaDataReceiver videoDataHandler = null;
    private AacEncoder aacEncoder = null;
    private boolean forceSoftwareAudioEncoder = false;
    private int outputChannelNumber = 2;
    private int outputSampleRate = 44100;

    public FlyMixerAdaptor(Handler messageHandler, IFlyMediaDataReceiver videoDataHandler) {
        this.messageHandler = messageHandler;
        this.videoDataHandler = videoDataHandler;
    }

    /**
     * Start and stop events become status messages through onStart and onStop, while errors and
     * unknown codes are only logged, so the message handler never hears of them.
     */
    protected void mixerEventCallback(int what, int eventValue) {
        Log.i(TAG, "Got me: " + what + " " + eventValue);

        switch(what) {
            case MIXER_START:
                onStart();
                break;
            case MIXER_STOP:
                onStop();
                break;
            case MIXER_ERROR:
                Log.w(TAG, "Mixer error: " + eventValue);
                break;
            default:
                Log.w(TAG, "Unhandled player event: " + what);
                break;
        }
    }

    /**
     * The frame arrives as separate planes and goes to whatever receiver is current, which
     * setVideoDataReceiver can replace.
     */
    protected void onReceiveVideoFrame(byte[] data, byte[] u, byte[] v, int width, int height) {
        videoDataHandler.onRecvVideoData(data, u, v, width, height);
    }

    /**
     * The size argument is not passed on; the encoder gets the array and its timestamp, and the
     * encoded output comes back through frameReceived.
     */
    public void onReceivePcmAudioData(byte[] data, int size, long audioTs) {
        aacEncoder.offerEncoderWithTs(data, audioTs);
    }

    public void setVideoDataReceiver(IFlyMediaDataReceiver videoDataHandler) {
        this.videoDataHandler = videoDataHandler;
    }

    /**
     * The encoder is built once, with the channel count and sample rate current at that moment, so
     * setOutputChannelNumberAndSampleRate must be called before this to take effect. Below API
     * level 16 nothing happens and the native encoder setting is left as it is.
     */
    protected void enableHardwareAudioEncoder() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (aacEncoder == null) {
                aacEncoder = new AacEncoder();
                aacEncoder.setFrameListener(this);
                aacEncoder.setChannelCount(outputChannelNumber);
                aacEncoder.setSampleRate(outputSampleRate);
                // If the writer cannot be initialised, the native mixer is not switched to the
                // hardware encoder.
                if (!aacEncoder.initWriter()) {
                    Log.e(TAG, "AAC encoder init failed!");
                    return;
                }
            }
            n_EnableHardwareEncoder(mixerId, true);
        }
    }

    /**
     * A negative handle from the native side is reported as failure and stays in mixerId. On
     * success the audio encoder is set up unless software encoding was forced beforehand.
     */
    public boolean initMixer() {
        mixerId = n_CreateMixer();
        if (mixerId < 0) {
            Log.i(TAG, "n_CreateMixer return: " + mixerId);
            return false;
        }

        if (forceSoftwareAudioEncoder)
            Log.w(TAG, "initMixer force using software encoder: " + mixerId);
        else
            enableHardwareAudioEncoder();
        return true;
    }

    public void forceUsingSoftwareAudioEncoder(boolean needForce) {
        // Setting the same value again does nothing. Without a mixer the flag is only stored and
        // initMixer applies it later.
        if (forceSoftwareAudioEncoder == needForce) {
            return;
        }

        forceSoftwareAudioEncoder = needForce;
        if (mixerId >= 0) {
            if (forceSoftwareAudioEncoder)
                n_EnableHardwareEncoder(mixerId, false);
            else
                enableHardwareAudioEncoder();
        }
        Log.i(TAG, "Set forcing software encoder to " + forceSoftwareAudioEncoder);
    }

    public void destroyMixer() {
        // Resetting the handle makes later calls pass -1 rather than the destroyed handle.
        n_DestroyMixer(mixerId);
        mixerId = -1;
    }

    public void setOutputChannelNumberAndSampleRate(int number, int rate) {
        outputChannelNumber = number;
        outputSampleRate = rate;
    }

    public boolean startPlay(String mixerXml, String tempDir) {
        return n_StartPlay(mixerId, mixerXml, tempDir);
    }

    public boolean saveToFile(String fileName, String mixerXml, String tempDir) {
        // The encoder is opened before the native save so that encoded frames written back through
        // frameReceived have an open output; if opening fails, the save is not started.
        if (aacEncoder != null) {
            if (!aacEncoder.open(null)) {
                Log.e(TAG, "AAC encoder open file failed!");
                return false;
            }
        }

        return n_SaveToFile(mixerId, fileName, mixerXml, tempDir);
    }

    public boolean pause() {
        return n_Pause(mixerId);
    }

    public boolean resume() {
        return n_Resume(mixerId);
    }

    public void stop() {
        if (aacEncoder != null) {
            aacEncoder.close();
        }
        n_Stop(mixerId);
    }

    public void seekTo(long timeMS) {
        n_SeekTo(mixerId, timeMS);
    }

    public void enableVideo(boolean enabled) {
        n_EnableVideo(mixerId, enabled);
    }

    public int setVolume(int trackId, int progress) {
        return n_SetVolume(mixerId, trackId, progress);
    }

    public int getVolume(int trackId) {
        return n_GetVolume(mixerId, trackId);
    }

    public boolean setAudioEffect(int trackId, int type) {
        return n_SetEffect(mixerId, trackId, type);
    }

    public void setVoiceOffsetInMilliSeconds(int milliseconds) {
        n_SetVoiceOffset(mixerId, milliseconds);
    }

    public void setAudioIgnoreBytes(int bytes) {
        n_SetAudioIgnoreBytes(mixerId, bytes);
    }

    public static long getFileDuration(String filePath) {
        return n_GetFileDuration(filePath);
    }

    public static long GetVideoFileH264Level(String filePath) {
        return n_GetVideoFileH264Level(filePath);
    }

    public long getAudioPts() {
        return n_GetAudioPts(mixerId);
    }

    public int getVideoFps() {
        return n_GetVideoFps(mixerId);
    }

    /**
     * With no handler the notification is dropped. Otherwise the status travels as the obj of a
     * Message on the handler's thread.
     */
    private void notifyStatusChange(int messageType, int param) {
        if (messageHandler != null) {
            FlyMediaStatusMessage msg = new FlyMediaStatusMessage(14);
            msg.setMessageType(messageType);
            msg.setIntValue(param);

            Message message = messageHandler.obtainMessage();
            message.obj = msg;
            messageHandler.sendMessage(message);
        }
    }

    private void onStart() {
        Log.i(TAG, "Event: onStart");
        notifyStatusChange(1, 0);
    }

    private void onStop() {
        Log.i(TAG, "Event: onStop");
        notifyStatusChange(2, 0);
    }

    private native int n_CreateMixer();
    private native boolean n_StartPlay(int mixerId, String mixerXml, String tempDir);
    private native boolean n_SaveToFile(int mixerId, String fileName, String mixerXml, String tempDir);
    private native void n_EnableVideo(int mixerId, boolean enabled);

    private native int n_SetVolume(int mixerId, int trackId, int volume);
    private native int n_GetVolume(int mixerId, int trackId);
    private native boolean n_SetEffect(int mixerId, int trackId, int type);

    private native boolean n_Pause(int mixerId);
    private native boolean n_Resume(int mixerId);
    private native void n_Stop(int mixerId);
    private native void n_SeekTo(int mixerId, long timeMS);
    private native void n_DestroyMixer(int mixerId);
    private native void n_SetVoiceOffset(int mixerId, int msec);
    private native void n_SetAudioIgnoreBytes(int mixerId, int bytes);
    private native void n_EnableHardwareEncoder(int mixerId, boolean enable);
    private native int n_GetVideoFps(int mixerId);

    private static native long n_GetFileDuration(String filePath);
    private static native long n_GetVideoFileH264Level(String filePath);
    private native long n_GetAudioPts(int mixerId);

    private native byte[] n_GetAudioData(int mixerId, int size);
    private native int n_WriteCompressedAudioData(int mixerId, byte[] pktdata, int pktsize, long pts);

    // interface IFlyMediaDataProvider
    @Override
    public byte[] getAudioData(int bufferSize) {
        // Pulls mixed audio of the requested size from the native mixer.
        return n_GetAudioData(mixerId, bufferSize);
    }

    // interface EncodedFrameListener
    @Override
    public void frameReceived(byte[] frameData, int frameSize, long presentationTimeUs, boolean configFrame) {
        // configFrame is ignored, so codec configuration frames are written into the mixer like
        // any other frame, along with their presentation time.
        n_WriteCompressedAudioData(mixerId, frameData, frameSize, presentationTimeUs);
    }

    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        // Only an AAC encoder feeds this listener, so H.264 parameter sets are logged and
        // otherwise ignored.
        Log.w(TAG, String.format("avcParametersSetsEstablished: should not receive this!"));
    }

    @Override
    public void encodeError(int errorCode) {
        // Encoding and the mixer are stopped before the failure is reported. The code is logged in
        // hex and decimal, e.g. 255 appears as 0xff(255).
        stop();
        Log.e(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
        notifyStatusChange(3, -10);
    }

    static {
        try {
            // A failed load is only logged; any later native call then throws
            // UnsatisfiedLinkError.
            System.loadLibrary("audiomixer");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.i("FlyMixerAdaptor", "loadLibrary failed: " + e.getMessage());
        }
    }
}

package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.player.FlyAudioFileDecoder;
import com.lorvalio.ysmplayer.player.FlyMultiInputAudioPlacorder;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;

/**
 * Audio/video recorder and live interface implementation with background music
 */
public class FlyRtmpRecorder2A extends AbsFlyRtmpRecorder
        implements Handler.Callback, IFlySnapshotListener {

    private FlyAudioFileDecoder firstFileDecoder = new FlyAudioFileDecoder(0);
    private FlyAudioFileDecoder secondFileDecoder = new FlyAudioFileDecoder(1);
    private FlyAudioFileDecoder activeFileDecoder = firstFileDecoder;
    private FlyMultiInputAudioPlacorder placorder = null;

    private Activity activity = null;
    private IFlyMediaPlayerCallback playerListener = null;

    /**
     * Class constructor
     *
     * @param holder surface view holder
     */
    public FlyRtmpRecorder2A(SurfaceView holder, Activity activity) {
        super();

        // The base class fields are assigned here instead of in the base constructor; this class
        // does not create audioRecorder here, initRecorder sets it to the placorder.
        messageHandler = new Handler(this);

        surfaceView = holder;
        this.activity = activity;
        rtmpPublisher = new FlyRtmpPublisher2(messageHandler);
    }

    public void setPlayerListener(IFlyMediaPlayerCallback playerListener) {
        this.playerListener = playerListener;
    }

    @Override
    public boolean initRecorder(int orientation) {
        if (isVideoEnabled()) {
            if ((Build.VERSION.SDK_INT >= 16) && useHardwareEncodeOnVideo) {
                if (enableGPUFilter) {
                    videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, activity,
                            rtmpPublisher, surfaceView);
                } else {
                    FlyVideoRecorderHardware videoRecorderHW = new FlyVideoRecorderHardware(messageHandler,
                            rtmpPublisher, surfaceView);
                    // Fixed output size only applies to the plain hardware recorder; other
                    // recorder types ignore it.
                    if (useFixedOutputVideoSize) {
                        videoRecorderHW.setUseFixedOutputVideoSize(useFixedOutputVideoSize,
                                fixedOutputVideoWidth, fixedOutputVideoHeight);
                    }
                    videoRecorder = videoRecorderHW;
                }
            } else {
                if (enableGPUFilter) {
                    videoRecorder = new GpuImageVideoRecorder(messageHandler, activity,
                            rtmpPublisher, surfaceView);
                } else {
                    videoRecorder = new FlyVideoRecorder(messageHandler,
                            rtmpPublisher, surfaceView);
                }
            }

            if (!videoRecorder.initVideoRecorder(orientation)) {
                return false;
            }
        }

        // The placorder mixes decoded file audio into the capture and starts with the first
        // decoder as its data source, matching activeFileDecoder.
        placorder = new FlyMultiInputAudioPlacorder(messageHandler, firstFileDecoder, rtmpPublisher);
        firstFileDecoder.setPlayerListener(placorder);
        secondFileDecoder.setPlayerListener(placorder);

        audioSampleRate = FlyMediaUtils.findBestFitAudioSampeRate(audioSampleRate);

        // Bitrate must be set before initRecorder so the placorder encodes at the configured rate.
        placorder.setAudioBitrate(audioBitrate);
        if (!placorder.initRecorder(audioSampleRate)) {
            return false;
        }
        // From here on the base class treats the placorder as the audio recorder, so start and
        // stop drive it.
        audioRecorder = placorder;

        if (!rtmpPublisher.initPublisher(audioSampleRate)) {
            return false;
        }

        // set screen rotation
        screenRotation = orientation;

        // Video is configured only when a video recorder exists, which keeps audio-only setups
        // from touching a null recorder.
        if (isVideoEnabled() && (videoRecorder != null)) {
            videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
            videoRecorder.setCameraFps(videoFps);
            videoRecorder.setBandwidth(bandwidth);

            if(scaleOutputSizeToHalf){
                videoRecorder.setScaleOutputSizeToHalf(true);
            }
            if(doNotMirrorFrontCamera){
                videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);
            }

            if(useSimulatedScreenRotation){
                videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
            }
            videoRecorder.setSnapshotListener(this);
        }

        if (useHardwareEncodeOnVideo) {
            rtmpPublisher.setHardwareEncoding(true);
        }

        rtmpPublisher.setAudioBitrate(audioBitrate);
        if (audioMute) {
            rtmpPublisher.muteAudio(audioMute);
        }
        if (videoMute) {
            rtmpPublisher.muteVideo(videoMute);
        }
        if(useAudioOnlyMode){
            rtmpPublisher.setAudioOnlyMode(useAudioOnlyMode);
        }
        if(saveAudioToSeparateFile){
            rtmpPublisher.setSaveAudioToSeparateFile(saveAudioToSeparateFile);
        }
        return true;
    }

    /**
     * Set first audio file path to be played as background music
     * @param firstFilePath path of the first audio file
     * @return true if file was prepared, or false
     */
    public boolean setFirstMusicFile(String firstFilePath) {
        return firstFileDecoder.prepare(firstFilePath);
    }

    /**
     * Set second audio file path to be played as background music
     * @param secondFilePath path of the second audio file
     * @return true if second file was prepared, or false
     */
    public boolean setSecondMusicFile(String secondFilePath) {
        return secondFileDecoder.prepare(secondFilePath);
    }

    /**
     * Begin play audio files from first file or second file.
     */
    public void playMusic() {
        if (firstFileDecoder.isPrepared()) {
            firstFileDecoder.start();
        }
        if (secondFileDecoder.isPrepared()) {
            secondFileDecoder.start();
        }
    }

    /**
     * Stop playing first audio file and second audio file if it was playing
     */
    public void stopMusic() {
        firstFileDecoder.stop();
        secondFileDecoder.stop();
    }

    /**
     * Switch background music to the first or the second file input
     *
     * @param fileIndex values above 0 select the second file, others the first file
     * @return true if switch succeed or not
     */
    public boolean switchMusicFile(int fileIndex) {
        // Selecting the second file before it has been prepared fails, and the active source is
        // left unchanged.
        if ((fileIndex > 0) && (!secondFileDecoder.isPrepared())) {
            Log.w(TAG, "Second audio file not prepared!");
            return false;
        }

        if ((fileIndex > 0) && secondFileDecoder.isPrepared()) {
            if (activeFileDecoder == firstFileDecoder) {
                // switch from first to second
                secondFileDecoder.seekTo(placorder.getPlayerTimestamp());
                placorder.setDataProvider(secondFileDecoder);
                activeFileDecoder = secondFileDecoder;
            }
        } else {
            if (activeFileDecoder != firstFileDecoder) {
                // switch from second to first
                firstFileDecoder.seekTo(placorder.getPlayerTimestamp());
                placorder.setDataProvider(firstFileDecoder);
                activeFileDecoder = firstFileDecoder;
            }
        }

        // Selecting the file that is already active is not an error; it only logs and returns
        // true.
        Log.w(TAG, "Switch audio file to: " + fileIndex);

        return true;
    }

    /**
     * Get current background music timestamp
     *
     * @return current background music timestamp
     */
    public long getMusicTimestamp() {
        // placorder is created in initRecorder, so this and the other music controls need
        // initRecorder to have been called first.
        return placorder.getPlayerTimestamp();
    }

    /**
     * Whether the audio is paused
     *
     * @return true if paused
     */
    public boolean isMusicPaused() {
        return placorder.isPaused();
    }

    /**
     * Pause audio player and placorder
     */
    public void pauseMusic() {
        placorder.pause();
    }

    /**
     * Resume play audio and placorder
     */
    public void resumeMusic() {
        placorder.resume();
    }

    /**
     * Whether the music player is running
     * @return true if running
     */
    public boolean isMusicPlayerRunning() {
        return placorder.isRunning();
    }

    /**
     * Get audio file duration
     * @param playerIndex: 0 means the first file, above 0 means the second file, negative means the active file
     * @return the total duration of the selected audio file
     */
    public long getMusicFileDuration(int playerIndex) {
        if (playerIndex < 0) {
            return activeFileDecoder.getFileDuration();
        } else if (playerIndex == 0) {
            return firstFileDecoder.getFileDuration();
        } else {
            return secondFileDecoder.getFileDuration();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.obj instanceof FlyMediaStatusMessage) {
            Log.i(TAG, message.obj.toString());
            FlyMediaStatusMessage statusMessage = (FlyMediaStatusMessage) message.obj;
            // sender 12: audio file decoder; message type 1: start, 2: stop, 3: error
            if (statusMessage.getSenderId() == 12) {
                switch (statusMessage.getMessageType()) {
                    case 1:
                        if (playerListener != null) {
                            playerListener.playerStart(statusMessage.getSenderTag());
                        }
                        break;
                    case 3:
                        if (playerListener != null) {
                            playerListener.playerError(statusMessage.getSenderTag(), statusMessage.getIntValue(), statusMessage.getStrValue());
                        }
                        break;
                    case 2:
                        // When either file stops, both decoders are stopped, so music playback
                        // ends as a whole.
                        stopMusic();
                        if (playerListener != null) {
                            playerListener.playerStop(statusMessage.getSenderTag());
                        }
                        break;
                }
                // Decoder messages are consumed here; all other messages go to the base class
                // handler.
                return true;
            }
        }
        return super.handleMessage(message);
    }

    @Override
    public void stopEngine() {
        // Music stops before the engine, so the decoders stop feeding audio that would no longer
        // be published.
        stopMusic();
        super.stopEngine();
    }
}

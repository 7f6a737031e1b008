/*
 * Captures 16-bit PCM from the microphone on a worker thread and passes each non-empty read to the
 * data receiver unless paused, optionally echoing it through an AudioTrack. initRecorder sizes the
 * read buffer, startRecording opens the AudioRecord and starts the thread, and stopRecording only
 * clears a flag, so the loop ends after its current read. The thread itself stops and releases the
 * microphone and then posts the stop status. recorderRunning and threadRunning together cover that
 * closing window, which is why isRunning checks both and startRecording joins the previous thread.
 */
package com.lorvalio.ysmplayer.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

/**
 * Records the microphone on its own thread and hands the PCM to the receiver; it can play the
 * microphone back (mic echo) at a set volume. Posts sender-2 status messages: 1 start, 2 stop,
 * 3 error.
 */
public class FlyAudioRecorder implements Runnable {
    private static String TAG = "com.lorvalio.ysmplayer.recorder.FlyAudioRecorder";

    private final Handler messageHandler;
    private final IFlyMediaDataReceiver dataReceiver;

    /**
     * Default rate used by the no-argument initRecorder and kept by every later initRecorder(rate)
     * call.
     */
    private int sampleRate = 44100;
    private int channelNumber = 1;
    /**
     * Bytes per microphone read; zero until initRecorder succeeds, and the AudioRecord and echo
     * track are given twice this much.
     */
    private int bufferSize = 0;
    /**
     * Loop condition of run(); stopRecording clears it, but the thread may still be inside a
     * blocking read.
     */
    private volatile boolean recorderRunning = false;
    /**
     * Stays true until run() has released the microphone, so isRunning covers the shutdown window.
     */
    private volatile boolean threadRunning = false;
    private volatile boolean paused = false;
    private volatile boolean micEcho = false;
    private volatile int echoVolume = 100;
    private AudioRecord audioRecord = null;
    private Thread recorderThread = null;

    public FlyAudioRecorder(Handler handler, IFlyMediaDataReceiver receiver) {
        messageHandler = handler;
        dataReceiver = receiver;
    }

    public boolean initRecorder() {
        return initRecorder(sampleRate);
    }

    /** Checks the microphone records at this rate and sizes the read buffer. */
    public boolean initRecorder(int rate) {
        sampleRate = rate;
        int channelConfig = channelNumber > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            Log.e(TAG, "Unsupported recorder format: " + sampleRate + " Hz, " + channelNumber + " ch");
            return false;
        }
        // At least 2048 bytes per channel, e.g. mono gives max(minSize, 2048), which is 1024
        // 16-bit samples per read at minimum.
        bufferSize = Math.max(minSize, 2048 * channelNumber);
        return true;
    }

    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    public void setChannelNumber(int channels) {
        channelNumber = channels;
    }

    public boolean isRunning() {
        return recorderRunning || threadRunning;
    }

    public boolean startRecording() {
        // A second call while recording returns true without opening another AudioRecord.
        if (recorderRunning) {
            return true;
        }
        if (recorderThread != null) {
            // A stopped recording may still be closing the microphone; let it finish first.
            try {
                recorderThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
            recorderThread = null;
        }
        // The rate or channels may have changed since initRecorder.
        if (!initRecorder(sampleRate)) {
            return false;
        }
        try {
            int channelConfig = channelNumber > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("state " + audioRecord.getState());
            }
        } catch (Exception e) {
            Log.e(TAG, "Open microphone failed: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return false;
        }
        // All flags are set before start() so the new thread's first loop check sees
        // recorderRunning true.
        recorderRunning = true;
        paused = false;
        threadRunning = true;
        recorderThread = new Thread(this);
        recorderThread.start();
        return true;
    }

    /**
     * Does not wait: the thread notices on its next loop check and does the release and the stop
     * notification itself.
     */
    public void stopRecording() {
        recorderRunning = false;
    }

    /** Bytes the recorder holds before they reach the receiver. */
    public int getAudioOutputBuffer() {
        return bufferSize;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean enableMicEcho(boolean enable) {
        micEcho = enable;
        return true;
    }

    public boolean isMicEchoEnabled() {
        return micEcho;
    }

    /** Volume of the mic echo, 0 (silent) to 100. */
    public void setVolume(int value) {
        echoVolume = value;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // The buffer size is fixed for this thread's lifetime; later initRecorder calls affect
        // only the next recording.
        byte[] buffer = new byte[bufferSize];
        AudioTrack echoTrack = null;
        // -1 differs from any volume, so the first write to a new echo track always sets its
        // volume.
        int echoTrackVolume = -1;
        try {
            audioRecord.startRecording();
            notifyStatusChange(1, 0, null);
            while (recorderRunning) {
                // Blocks until data arrives; a negative value is an AudioRecord error code and
                // ends the loop with status 3.
                int size = audioRecord.read(buffer, 0, buffer.length);
                if (size < 0) {
                    notifyStatusChange(3, size, "Microphone read failed: " + size);
                    break;
                }
                // The echo track is created or released inside the loop, so enableMicEcho takes
                // effect on the next read.
                if (micEcho && echoTrack == null) {
                    echoTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            channelNumber > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
                    echoTrack.play();
                } else if (!micEcho && echoTrack != null) {
                    echoTrack.release();
                    echoTrack = null;
                }
                if (echoTrack != null) {
                    if (echoTrackVolume != echoVolume) {
                        echoTrackVolume = echoVolume;
                        // Volume 0..100 maps to gain 0.0..1.0, e.g. 50 gives 0.5 on both channels;
                        // only reapplied when the value changes.
                        echoTrack.setStereoVolume(echoVolume / 100f, echoVolume / 100f);
                    }
                    // Echo is played even while paused; pause only stops data going to the
                    // receiver.
                    echoTrack.write(buffer, 0, size);
                }
                // Empty reads are not forwarded.
                if (!paused && size > 0) {
                    dataReceiver.onRecvAudioData(buffer, size);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Recorder thread: " + e.getMessage());
            notifyStatusChange(3, -1, e.getMessage());
        }
        try {
            // stop can throw if recording never started; it is caught so release always runs.
            audioRecord.stop();
        } catch (Exception e) {
            Log.w(TAG, "stop: " + e.getMessage());
        }
        audioRecord.release();
        audioRecord = null;
        if (echoTrack != null) {
            echoTrack.release();
        }
        // Flags clear only after release, so startRecording's join and isRunning see the
        // microphone freed.
        recorderRunning = false;
        threadRunning = false;
        notifyStatusChange(2, 0, null);
        Log.i(TAG, "Recorder thread exit.");
    }

    /**
     * type is the status (1 start, 2 stop, 3 error), value an error code or 0, text an optional
     * message.
     */
    private void notifyStatusChange(int type, int value, String text) {
        if (messageHandler != null) {
            FlyMediaStatusMessage msg = new FlyMediaStatusMessage(2);
            msg.setMessageType(type);
            msg.setIntValue(value);
            msg.setStrValue(text);
            Message message = messageHandler.obtainMessage();
            message.obj = msg;
            messageHandler.sendMessage(message);
        }
    }
}

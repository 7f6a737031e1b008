/*
 * Records microphone audio as AMR-NB into one fixed cache file and reports progress to an
 * AudioRecordListener. recordStart configures and starts the shared static MediaRecorder, then
 * schedules a task every 100 ms that posts this object to the main thread through MainHandlerUtil,
 * where run reports amplitude and elapsed whole seconds. The recording flag marks a live session:
 * recordFinish and cancel act only while it is true, stop and reset the recorder, cancel the timer
 * task and notify the listener. Each new recordStart deletes the previous file at the same path.
 */
package com.obtazo.library.manager;

import android.media.MediaRecorder;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p/>
 * 录制一段音频
 */
public final class AudioRecordManager extends Timer implements Runnable {
    /**
     * Static, so every instance shares one recorder; it is created on the first recordStart and
     * reset, not released, after each session.
     */
    public static MediaRecorder mediaRecorder;
    public AudioRecordListener recordHandlerListener;
    public File recordFile;   // 录音文件路径名称
    /**
     * Set at the start of recordStart and cleared by cancel or recordFinish, so a second
     * recordStart and a repeated stop are ignored.
     */
    public boolean recording = false;
    private TimerTask timerTask;
    /**
     * Last whole second passed to onTimeChanged, so each second is reported once.
     */
    private int seconds;
    private long startTime;

    public AudioRecordManager(AudioRecordListener recordHandlerListener) {
        // The path is fixed at construction from the application cache path plus
        // /record/temp_audio.amr.
        recordFile = new File(getOutputPath());
        this.recordHandlerListener = recordHandlerListener;
    }

    public void recordStart() {
        if (recording) {
            return;
        }
        recording = true;

        if (mediaRecorder == null) {
            try {
                mediaRecorder = new MediaRecorder();
            } catch (Exception e) {
                e.printStackTrace();
                if (recordHandlerListener != null) {
                    recordHandlerListener.onFailed("出错啦~~");// 报错
                }
                return;
            }
        }

        startTime = System.currentTimeMillis();
        seconds = 0;


        // An old file is removed so the new take starts empty; if there is none, the record
        // directory is created so the output file can be opened.
        if (recordFile.exists()) {
            recordFile.delete();
        } else if (!recordFile.getParentFile().exists()) {
            recordFile.getParentFile().mkdirs();
        }


        try {
            // MediaRecorder accepts these calls only in this order (source, format, encoder,
            // output file, then prepare); any other order makes the setters throw
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordFile.getPath());

            mediaRecorder.prepare();
            mediaRecorder.start();

            // A task left from an earlier session is cancelled so that only one ticker posts at a
            // time.
            if (timerTask != null) {
                timerTask.cancel();
            }

            // The timer thread only posts; the listener callbacks in run therefore execute on the
            // main thread, ten times per second, starting immediately.
            schedule(timerTask = new TimerTask() {
                @Override
                public void run() {
                    MainHandlerUtil.post(AudioRecordManager.this);
                }
            }, 0, 100);


            if (recordHandlerListener != null) {
                recordHandlerListener.onRecordStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (recordHandlerListener != null) {
                recordHandlerListener.onFailed("出错啦~~");// 报错
            }
            // cancel stops and resets the recorder, sends onCancel after onFailed, and stops the
            // ticker.
            cancel();
        }
    }

    @Override
    public void run() {// 执行
        if (recordHandlerListener != null) {
            // getAmplitude gives 0 to 1, scaled here to 0 to 10000; a raw peak of 16384 gives
            // about 0.5, so 5000.
            recordHandlerListener.onAmplitudeChanged((int) (getAmplitude() * 10000));

            // Elapsed milliseconds are truncated to whole seconds, so 2350 ms gives 2;
            // onTimeChanged fires only when that number changes.
            int currentTime = (int) (System.currentTimeMillis() - startTime) / 1000;
            if (seconds != currentTime) {
                seconds = currentTime;

                recordHandlerListener.onTimeChanged(currentTime);
            }
        }
    }

    /**
     * Overrides Timer.cancel without calling super, so the Timer stays usable for the next
     * schedule and only the current task is dropped. Errors from stop are swallowed so that reset
     * and onCancel still run.
     */
    @Override
    public void cancel() {
        if (recording && mediaRecorder != null) {
            recording = false;

            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mediaRecorder.reset();

            if (recordHandlerListener != null) {
                recordHandlerListener.onCancel();
            }
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Stops and keeps the file. Whole elapsed seconds of 1 or less go to onFailed instead of
     * completion: 1900 ms gives 1 and fails, while 2000 ms gives 2 and calls onRecordComplete.
     */
    public void recordFinish() {
        if (recording && mediaRecorder != null) {
            recording = false;
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();

                if (recordHandlerListener != null) {
                    int length = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    if (length <= 1) {
                        recordHandlerListener.onFailed("录音时间太短");
                    } else {
                        // getRecordFile yields null if nothing exists at the path.
                        recordHandlerListener.onRecordComplete(getRecordFile(), (int) length);
                    }
                }

                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
            } catch (Exception e) {
                // The listener gets onCancel here instead of a completion or failure message.
                e.printStackTrace();
                // When stop() throws, usually because too little audio was captured, the recorder
                // is reset and the timer task is cancelled.
                mediaRecorder.reset();

                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (recordHandlerListener != null) {
                    recordHandlerListener.onCancel();
                }
            }
        }
    }

    /**
     * 获取录音音量
     *
     * @return 音量大小
     */
    public float getAmplitude() {
        int amplitude;
        try {
            // getMaxAmplitude reports the peak since its previous call, so each 100 ms tick sees
            // that interval's peak; any exception, including a recorder not yet created, yields 0.
            amplitude = mediaRecorder.getMaxAmplitude();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // 值范围只有0~32767，换算到0~1
        return (amplitude / 32767f);
    }

    /**
     * Returns null when nothing exists at the fixed path, for example before the first recording.
     */
    public File getRecordFile() {
        if (recordFile.exists()) {
            return recordFile;
        } else {
            return null;
        }
    }

    public String getRecordFilePath() {
        return recordFile.getPath();
    }

    private String getOutputPath() {
        return AbsApplication.getInstance().getCachePath() + "/record/temp_audio.amr";
    }

    /**
     * Only onRecordComplete must be implemented; the other callbacks do nothing by default, except
     * onFailed, which shows an error toast.
     */
    public static abstract class AudioRecordListener {
        /**
         * @param duration 录制时长
         */
        public abstract void onRecordComplete(File recordFile, int duration);

        /**
         * 录音开始
         */
        public void onRecordStart() {

        }


        /**
         * 错误
         *
         * @param errorMessage
         */
        public void onFailed(String errorMessage) {
            ToastUtil.showErrorToast(errorMessage);
        }

        /**
         * 动画参数（范围0～10000）
         *
         * @param amplitude
         */
        public void onAmplitudeChanged(int amplitude) {

        }


        /**
         * 当前录制时间（单位：秒）
         *
         * @param second
         */
        public void onTimeChanged(int second) {

        }

        /**
         * 录制中断
         */
        public void onCancel() {

        }
    }

}

/*
 * Plays one audio source at a time through a MediaPlayer that is created lazily, and asking again
 * for the path already playing turns it off. playOrStop compares the request with playingAudio,
 * stops any current clip, then calls play. When an SD card is present but the local file is
 * missing, play starts a download and returns; otherwise it prepares and starts the player
 * synchronously. playingAudio is the shared record of what is playing: play sets it, and stop, the
 * error path and completion clear it. A listener stored by a two-argument overload stays in place
 * for later one-argument calls until it is replaced.
 */
package com.obtazo.library.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

/**
 * <p/>
 * 播放一段音频
 */
public final class AudioPlayManager implements MediaPlayer.OnCompletionListener {
    /**
     * 播放中的音频文件路径
     */
    public volatile String playingAudio;
    /**
     * Created on the first play that gets past the download check and reused afterwards; stop
     * resets it instead of releasing it, which returns it to the idle state that setDataSource
     * requires.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Receives start, failure and completion callbacks; only the overloads that take a listener
     * overwrite it.
     */
    private AudioPlayListener audioPlayListener;
    public AudioPlayManager() {
    }

    /**
     * If audioPath equals the playing path, playback stops and the listener is kept. For another
     * path, the current clip is stopped first, which calls the old listener's onPlayComplete, and
     * then the new listener is stored. Example: while "a" plays, passing "a" stops it; passing "b"
     * stops "a" and then plays "b".
     */
    public void playOrStop(String audioPath, AudioPlayListener audioPlayListener) {
        if (playingAudio != null) {
            if (playingAudio.equals(audioPath)) {
                stop();
                return;
            } else {
                stop();
            }
        }

        this.audioPlayListener = audioPlayListener;
        play(audioPath);
    }


    public void playOrStop(String audioPath) {
        if (playingAudio != null) {
            if (playingAudio.equals(audioPath)) {
                stop();
                return;
            } else {
                stop();
            }
        }
        play(audioPath);
    }

    public void play(String audioPath, AudioPlayListener audioPlayListener) {
        this.audioPlayListener = audioPlayListener;
        play(audioPath);
    }

    /**
     * 播放音频
     *
     * @param audioPath 如果有SD卡且本地无该文件，则先下载该文件并提示稍候，不进行播放
     */
    public void play(String audioPath) {
        // A local copy is required only when there is an SD card. A missing copy starts a
        // download, shows a toast and returns before playingAudio is set, so the caller has to
        // request playback again later.
        if (AbsApplication.hasSdCard()) {
            File audio = new File(getFileFullName(audioPath));
            if (!audio.exists()) {

                FileDownLoadManager.download(audioPath);

                ToastUtil.showErrorToast("音频文件下载中，请稍候");
                return;
            }
        }

        // Set before prepare so that stop and the error path both see an active path.
        playingAudio = audioPath;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Routes natural completion through stop, so playingAudio is cleared and
            // onPlayComplete fires.
            mediaPlayer.setOnCompletionListener(this);
        }

        try {
            // With an SD card the local file name is given to the player; otherwise the original path.
            mediaPlayer.setDataSource(AbsApplication.hasSdCard() ? getFileFullName(audioPath) : audioPath);
            // prepare blocks the calling thread until the source is ready.
            mediaPlayer.prepare();// 准备
            mediaPlayer.start();// 开始

            if (audioPlayListener != null) {
                audioPlayListener.onPlayStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (audioPlayListener != null) {
                audioPlayListener.onFailed("出错啦~~");// 报错
            }
            // On failure the path is cleared and the player reset without onPlayComplete, so
            // onFailed is the only callback.
            playingAudio = null;
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * An http-prefixed string, https included, is mapped to its local file name; any other string
     * is returned unchanged, and null passes through.
     */
    private static String getFileFullName(String url) {
        if (url == null) {
            return null;
        }

        return url.startsWith("http") ? FileUtil.urlToFilename(url) : url;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Because of this guard, a repeated stop, or a stop before any play, does nothing and
        // sends no second onPlayComplete.
        if (playingAudio != null) {
            playingAudio = null;

            mediaPlayer.stop();
            mediaPlayer.reset();

            if (audioPlayListener != null) {
                audioPlayListener.onPlayComplete();
            }
        }
    }

    /**
     * 销毁播放器释放内存
     */
    public void destory() {
        if (mediaPlayer == null) {
            return;
        }

        // The release runs on a pooled thread, and mediaPlayer keeps pointing at the released
        // player.
        ThreadPoolManager.cacheExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 音频播放回调接口
     */
    public interface AudioPlayListener {

        /**
         * 播放开始
         */
        void onPlayStart();

        /**
         * 播放出错
         *
         * @param errorMessage
         */
        void onFailed(String errorMessage);

        /**
         * 播放完成
         */
        void onPlayComplete();

    }
}

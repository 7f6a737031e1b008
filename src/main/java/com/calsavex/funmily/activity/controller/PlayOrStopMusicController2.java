/*
 * Plays one audio URL at a time for rows of the album music list, showing a progress panel inside
 * the tapped row. play() toggles: the same URL on the same row stops playback, otherwise the
 * current player is stopped and playMp3 builds a fresh MediaPlayer that prepares asynchronously,
 * and onPrepared starts it and sizes the seek bar. A 100 ms Timer started in the constructor posts
 * changeTimeRunnable to the UI thread to move the seek bar and elapsed-time label. clickView,
 * openview and mediaPlayer are shared by these paths, and the callbacks compare mp with
 * mediaPlayer so a replaced player is released rather than acted on. finish() cancels the timer
 * and releases the player.
 */
package com.calsavex.funmily.activity.controller;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.photoalbum.AlbumMusicListNewActivity;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.widget.MySeekBar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放音乐控制器
 *
 */
public class PlayOrStopMusicController2 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    // =============================================================================================
    private MediaPlayer mediaPlayer;
    /**
     * Background timer that drives the progress refresh; it is created by the constructor and
     * cancelled by finish().
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    // =============================================================================================

    private AlbumMusicListNewActivity activity;

    /**
     * URL of the current track; stopPlay clears it, so the next play() of the same row starts
     * again instead of toggling off.
     */
    public String playUrl;
    /**
     * Row view whose iv_play button shows the selected state; play() compares it by identity.
     */
    public View clickView;
    public boolean isPlaying;
    /**
     * The rl_player panel inside clickView; while it is non-null, timer ticks and progress updates
     * write to it.
     */
    public View openview;
    // If you play in list mode, then true, otherwise false
    public boolean listPlaying;
    /**
     * When true, each timer tick skips the progress refresh.
     */
    public boolean isChanging;

    public PlayOrStopMusicController2(AlbumMusicListNewActivity activity) {
        this.activity = activity;
        // The timer starts before anything is played; its ticks do nothing until a player is
        // running with a panel shown.
        timerTask();
    }

    // Plays and marks the playback as started from the list
    public void play(String url, View view, boolean listMode) {
        // The flag is set after the play call so that the next playClick refreshes the adapter
        // once and then clears it.
        play(url, view);
        listPlaying = true;
    }

    public void play(String url, View clickView) {
        if (activity == null || activity.isFinishing())
            return;
        // Toggle case. Example: tapping row A twice with url X plays and then stops, while tapping
        // row B with X restarts playback on B.
        if (playUrl != null && url.equals(playUrl) && clickView != null && this.clickView == clickView) {
            stopPlay();
            return;
        }
        // Otherwise stop whatever is playing, hiding its panel, before starting the new track.
        stopPlay();
        playMp3(url, clickView);
    }

    // Hides the player view and deselects the play button
    private void hiddenView() {
        // The button is deselected and both view references are dropped only when a panel is open;
        // with openview null, clickView is kept.
        if (openview != null) {
            openview.setVisibility(View.GONE);
            openview = null;
            if (clickView != null) {
                ((View) clickView.findViewById(R.id.iv_play)).setSelected(false);
                clickView = null;
            }
        }
    }

    /**
     * Starts a timer that refreshes the playback progress every 100 ms
     */
    private void timerTask() {
        if (mTimer == null || mTimer == null) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread; once the activity is finishing, the task
                    // cancels itself so no further ticks post to the UI thread.
                    if (activity.isFinishing()) {
                        this.cancel();
                        return;
                    }
                    if (isChanging)
                        return;
                    // Posts to the UI thread only while the player is actually playing and a panel
                    // is shown, because views must be touched on the UI thread.
                    if (mediaPlayer != null && openview != null && mediaPlayer.isPlaying()) {
                        activity.runOnUiThread(changeTimeRunnable);
                    }
                }
            };
            mTimer.schedule(mTimerTask, 0, 100);
        }
    }

    private final Runnable changeTimeRunnable = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                int millis = 0;
                // getCurrentPosition throws in an invalid player state; the error is printed and
                // progress falls back to 0.
                try {
                    millis = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                changeTime(millis);
            }
        }
    };

    /**
     * Progress is in milliseconds, the same unit as the seek bar maximum set from getDuration in
     * onPrepared or setMusicView.
     */
    private void changeTime(int millis) {
        if (openview != null) {
            ((MySeekBar) openview.findViewById(R.id.sb_process)).setProgress(millis);
            ((TextView) openview.findViewById(R.id.txt_starttime)).setText(StringUtil.MsToSecond(millis));
        }
    }

    public void finish() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mediaPlayer != null) {
            // The player is released on a new thread instead of the caller's thread.
            new Thread() {

                @Override
                public void run() {
                    try {
                        mediaPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.start();

        }

    }

    /**
     * Attaches the current player to the given row view and reads the duration again, so the seek
     * bar maximum and end-time label match the playing track.
     */
    public void setMusicView(View view) {
        clickView = view;
        openview = view.findViewById(R.id.rl_player);
        if (mediaPlayer != null) {
            int all = mediaPlayer.getDuration();
            if (openview != null) {
                ((MySeekBar) openview.findViewById(R.id.sb_process)).setMax(all);
                ((TextView) openview.findViewById(R.id.txt_endtime)).setText(StringUtil.MsToSecond(all));
            }
        }
    }

    // Play audio files
    public void playMp3(String playUrl, View view) {
        // The row and its panel are recorded before the try block, so they stay set even if
        // setting up the player fails.
        clickView = view;
        openview = view.findViewById(R.id.rl_player);
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // The old instance is released before the reference is dropped; callbacks are
                // told apart by the mp == mediaPlayer checks.
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(playUrl);
            // prepareAsync returns at once; playback starts in onPrepared, and later failures
            // arrive through onError.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            isPlaying = false;
            return;
        } catch (IOException e) {
            isPlaying = false;
            return;
        }
        // isPlaying and playUrl are set once preparation is queued, not when sound starts.
        isPlaying = true;
        this.playUrl = playUrl;

        // view must be non-null here because it was already dereferenced above; the panel is shown
        // before preparation finishes.
        openview.setVisibility(View.VISIBLE);
        if (view != null)
            ((View) view.findViewById(R.id.iv_play)).setSelected(true);
    }

    /**
     * Hides the panel at once, stops the player on a background thread and clears playUrl
     * immediately; the player is not released here, and playMp3 releases it before creating the
     * next one.
     */
    public void stopPlay() {
        hiddenView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        try {
                            mediaPlayer.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        playUrl = null;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Completion of the current player only hides its panel; any other instance is released on
        // a background thread.
        if (mp == mediaPlayer) {
            hiddenView();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    mp.release();
                }
            }).start();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        isPlaying = true;
        // A player that finishes preparing after the activity began finishing, or after a newer
        // playMp3 call replaced it, is released instead of started.
        if (activity == null || activity.isFinishing() || mediaPlayer != mp) {
            new Thread(new Runnable() {
                public void run() {
                    mp.release();
                }
            }).start();
        } else {
            mediaPlayer.start();
            int all = mediaPlayer.getDuration();
            if (openview != null) {
                ((MySeekBar) openview.findViewById(R.id.sb_process)).setMax(all);
                ((TextView) openview.findViewById(R.id.txt_endtime)).setText(StringUtil.MsToSecond(all));
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPlaying = false;
        if (activity != null && !activity.isFinishing() && mp == mediaPlayer) {
            hiddenView();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * tag id1 holds the URL, read through toString, and the default tag holds the row view passed
     * as clickView; after a list-mode play, the adapter is refreshed once and the flag is cleared.
     */
    public View.OnClickListener playClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            play(v.getTag(R.id.id1).toString(), (View) v.getTag());
            if (listPlaying) {
                activity.adapter.notifyDataSetChanged();
                listPlaying = false;
            }
        }
    };
}

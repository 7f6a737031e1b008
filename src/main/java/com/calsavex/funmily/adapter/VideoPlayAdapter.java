/*
 * Binds video items to list rows, each with an inline VideoView, a cover image, play and pause
 * icons, a seek bar with a time label, and a thin progress bar. The adapter remembers the one row
 * it last started in mCurrentPlayHolder. Tapping a row's play icon resets the previous row, loads
 * the new path and, once the player is prepared, starts a Timer that reads the position every 300
 * ms and posts the UI updates to the main thread. Completion, the full-screen button, a change of
 * first visible item and reuse of a row's view for another path each stop the timer and return a
 * row to its cover state.
 */
package com.calsavex.funmily.adapter;

import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.widget.MySeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayAdapter extends AbsAdapter<VideoCopysModel> {
    /**
     * Holder of the row last started from its play icon, whether it is playing or paused; null
     * when no row is active. It is cleared on completion, by stopVideoWhileScroling, and when
     * getView rebinds this holder to a different path.
     */
    private AutoPlayHolder mCurrentPlayHolder;//当前页面正在播放的item holder item
    /**
     * X position of the last ACTION_DOWN on any row's video view, one field shared by all rows;
     * ACTION_UP compares against it to tell a tap from a swipe.
     */
    private float lastX = 0;
    /**
     * The poller's task and timer are always replaced together: startTimeTask calls stopTimerTask
     * first, so at most one poller exists.
     */
    private TimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Last first-visible position passed to stopVideoWhileScroling; it starts at 0.
     */
    private int mFirstVisibleItem;

    public VideoPlayAdapter() {
        super();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final AutoPlayHolder holder;
        // A new view is inflated only when none is recycled; its child views are looked up once
        // and cached in a holder kept as the view's tag, and reused views read that holder back.
        if (convertView == null) {
            holder = new AutoPlayHolder();
            convertView = View.inflate(parent.getContext(), R.layout.list_item_video_play, null);
            holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);//视频播放封面
            holder.video_view = (VideoView) convertView.findViewById(R.id.video_view);//视频播放容器
            holder.iv_video_play = (ImageView) convertView.findViewById(R.id.iv_video_play);//开始播放图标
            holder.iv_video_pause = (ImageView) convertView.findViewById(R.id.iv_video_pause);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);//视频播放时间（已播放时间和总时间）
            holder.sb_process = (MySeekBar) convertView.findViewById(R.id.sb_process);//视频轮训展示播放进度
            holder.iv_video_scale_big = (ImageView) convertView.findViewById(R.id.iv_video_scale_big);//全屏播放图标
            holder.tv_video_name = (TextView) convertView.findViewById(R.id.tv_video_name);
            holder.tv_upload = (TextView) convertView.findViewById(R.id.tv_upload);
            holder.layout_time_progress = (LinearLayout) convertView.findViewById(R.id.layout_time_progress);
            holder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
            holder.horization_progress = (ProgressBar) convertView.findViewById(R.id.horization_progress);
            holder.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
            convertView.setTag(holder);
        } else {
            holder = (AutoPlayHolder) convertView.getTag();
        }

        final VideoCopysModel model = getItem(position);
        int width = model.getVideoWidth();//视频宽
        int height = model.getVideoHeight();//视频高
        int screenWidth = DipUtil.getScreenWidth();//设备屏幕宽
        int screenHeigth = 0;
        // For source type 2 the height is capped at 16:9 of the screen width: with a 1080 screen
        // the cap is 1920, so a 720x2400 video becomes 720x1920 (width is kept), and a 0 width or
        // height gives 1080x1920. Every other type is screen width at 4:3, so 1080 gives 1080x810.
        if (model.getSourceType() == 2) {
            screenHeigth = (int) (screenWidth * 16.0 / 9.0);//高度最多为宽度的16:9
            if (height != 0 && width != 0) {//给出宽高时，高最大为上面计算的高
                if (height >= screenHeigth) {
                    height = screenHeigth;
                }
            } else {//没有宽高时使用屏幕宽和上面计算的高
                width = screenWidth;
                height = screenHeigth;
            }
        } else {//默认宽高比为4:3
            width = screenWidth;
            height = (int) (screenWidth * 3.0 / 4.0);
        }
        // The video view and the cover get the same size so the cover sits exactly over the video.
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) holder.video_view.getLayoutParams();
        videoParams.width = width;
        videoParams.height = height;
        holder.video_view.requestLayout();
        FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) holder.iv_cover.getLayoutParams();
        coverParams.width = width;
        coverParams.height = height;
        holder.iv_cover.requestLayout();

        final AutoPlayHolder finalHolder = holder;
        // Listeners are set again on every bind so they capture the holder and model of the item
        // now shown. Returning true for every event, ACTION_DOWN included, is what lets the view
        // receive the matching ACTION_UP.
        holder.video_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        //判断是点击事件不是滑动事件
                        if (Math.abs(event.getX() - lastX) < 15) {
                            //执行点击事件
                            finalHolder.layout_time_progress.setVisibility(View.VISIBLE);
                            finalHolder.horization_progress.setVisibility(View.GONE);
                            if (finalHolder.video_view.isPlaying()) {//正播放，执行暂停
                                finalHolder.video_view.pause();
                                finalHolder.iv_video_pause.setVisibility(View.VISIBLE);
                            } else {
                                finalHolder.video_view.start();//暂停被恢复
                                finalHolder.iv_video_pause.setVisibility(View.GONE);
                            }

                            // Three seconds after each tap the time bar is hidden again and the
                            // thin progress bar returns.
                            MainHandlerUtil.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finalHolder.layout_time_progress.setVisibility(View.GONE);
                                    finalHolder.horization_progress.setVisibility(View.VISIBLE);
                                }
                            }, 3000);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        holder.iv_video_play.setOnClickListener(new View.OnClickListener() {  //开始播放
            @Override
            public void onClick(View v) {
                finalHolder.iv_video_play.setVisibility(View.GONE);
                finalHolder.iv_cover.setVisibility(View.GONE);
                finalHolder.layout_time_progress.setVisibility(View.VISIBLE);
                finalHolder.horization_progress.setVisibility(View.GONE);
                MainHandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalHolder.layout_time_progress.setVisibility(View.GONE);
                        finalHolder.horization_progress.setVisibility(View.VISIBLE);
                    }
                }, 3000);

                // Order matters here: the old poller is stopped, any other active row is reset,
                // this row becomes current, and its own player is stopped before the new path is
                // set so nothing from an earlier session keeps running.
                stopTimerTask();//停掉之前的进度计时
                if (mCurrentPlayHolder != null && mCurrentPlayHolder != finalHolder) {
                    resetHolder(mCurrentPlayHolder);
                }
                mCurrentPlayHolder = finalHolder;
                finalHolder.video_view.stopPlayback();
                finalHolder.video_view.setVideoPath(model.videoPath);
                // Polling starts only after preparation, with the prepared MediaPlayer whose
                // position and duration the timer then reads.
                finalHolder.video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        startTimeTask(finalHolder, mp);
                    }
                });
                finalHolder.video_view.start();
            }
        });
        // When playback ends the row goes back to its cover with progress at zero and the label at
        // 00:00 plus the total, and the adapter no longer treats it as current.
        holder.video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {   //结束播放
            @Override
            public void onCompletion(MediaPlayer mp) {
                finalHolder.iv_video_play.setVisibility(View.VISIBLE);
                finalHolder.iv_cover.setVisibility(View.VISIBLE);
                finalHolder.layout_time_progress.setVisibility(View.GONE);
                finalHolder.horization_progress.setVisibility(View.VISIBLE);
                finalHolder.sb_process.setProgress(0);//进度回位
                finalHolder.horization_progress.setProgress(0);
                finalHolder.tv_time.setText("00:00/" + StringUtil.MsToSecond((int) model.getVideoTime()));
                //清空正在播放标志
                VideoPlayAdapter.this.stopTimerTask();
                VideoPlayAdapter.this.mCurrentPlayHolder = null;
            }
        });
        // Progress values are in the same unit as getVideoTime, which setMax uses. A drag seeks
        // the video only if it came from the user, is above 0 and the video is playing; while
        // paused the bar moves but the video does not.
        holder.sb_process.setOnProgressChangeListener(new MySeekBar.OnProgressChangeListener() {
            //拖动SeekBar改变视频的播放进度
            @Override
            public void onStopTrackingTouch(MySeekBar progressBar) {
            }

            @Override
            public void onStartTrackingTouch(MySeekBar progressBar) {
            }

            @Override
            public void onProgressChanged(MySeekBar progressBar, int progress, boolean formUser) {
                if (formUser && progress > 0 && finalHolder.video_view.isPlaying()) {
                    finalHolder.video_view.seekTo(progress);//正播放状态改变进度
                    finalHolder.horization_progress.setProgress(progress);
                }

            }
        });
        // Full screen stops inline playback and the poller, puts the cover and play icon back,
        // zeroes both bars and opens SimplePlayerActivity with the path under "param_path".
        holder.iv_video_scale_big.setOnClickListener(new View.OnClickListener() {//全屏幕播放
            @Override
            public void onClick(View v) {
                finalHolder.iv_video_play.setVisibility(View.VISIBLE);
                finalHolder.iv_cover.setVisibility(View.VISIBLE);

                stopTimerTask();
                finalHolder.video_view.stopPlayback();
                //清除播放状态
                finalHolder.sb_process.setProgress(0);
                finalHolder.horization_progress.setProgress(0);
                Intent intent = new Intent(v.getContext(), SimplePlayerActivity.class);
                intent.putExtra("param_path", model.getVideoPath());
                v.getContext().startActivity(intent);

            }
        });
        holder.tv_upload.setOnClickListener(new View.OnClickListener() {   //上传
            @Override
            public void onClick(View view) {

            }
        });
        holder.tv_share.setOnClickListener(new View.OnClickListener() {   //分享
            @Override
            public void onClick(View view) {

            }
        });
        holder.tv_more.setOnClickListener(new View.OnClickListener() {   //更多
            @Override
            public void onClick(View view) {

            }
        });
        // A holder keeps its playing state only if it is the current holder and still bound to the
        // same path. Otherwise it is reset; if it was current, for example a playing row scrolled
        // away and its view reused for another video, the poller stops and no row stays current.
        if (holder != mCurrentPlayHolder || !TextUtils.equals(holder.boundPath, model.videoPath)) {
            if (holder == mCurrentPlayHolder) {
                stopTimerTask();
                mCurrentPlayHolder = null;
            }
            resetHolder(holder);
        }
        // Records which path this view now shows, for the comparison on its next bind.
        holder.boundPath = model.videoPath;
        loadImage(holder.iv_cover, position, model.cover, R.drawable.sycn_song_head);
        holder.tv_time.setText("00:00/" + StringUtil.MsToSecond((int) model.getVideoTime()));
        // Both bars take the video time as their maximum, so positions from the player map onto
        // them directly.
        holder.sb_process.setMax((int) model.getVideoTime());//设置进度最大值
        holder.horization_progress.setMax((int) model.getVideoTime());
        holder.tv_video_name.setText(model.songName);
        return convertView;
    }

    /**
     * Returns a row to its idle look: player stopped, play icon and cover shown, pause icon and
     * time bar hidden, both bars at 0. The timer and mCurrentPlayHolder are left alone; callers
     * handle those.
     */
    private void resetHolder(AutoPlayHolder h) {
        h.video_view.stopPlayback();
        h.iv_video_play.setVisibility(View.VISIBLE);
        h.iv_cover.setVisibility(View.VISIBLE);
        h.iv_video_pause.setVisibility(View.GONE);
        h.layout_time_progress.setVisibility(View.GONE);
        h.horization_progress.setVisibility(View.VISIBLE);
        h.sb_process.setProgress(0);
        h.horization_progress.setProgress(0);
    }

    /**
     * The task first runs at once, then every 300 ms on the Timer thread; each run posts the UI
     * work to the main thread. Values change only while the video is playing, so a paused row
     * keeps its last position and label.
     */
    private void startTimeTask(final AutoPlayHolder currentHolder, final MediaPlayer mp) {
        stopTimerTask();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mp != null && currentHolder.video_view.isPlaying()) {
                            currentHolder.sb_process.setProgress(mp.getCurrentPosition());
                            currentHolder.horization_progress.setProgress(mp.getCurrentPosition());
                            currentHolder.tv_time.setText(StringUtil.MsToSecond(mp.getCurrentPosition()) + "/" + StringUtil.MsToSecond(mp.getDuration()));
                        }
                    }
                });

            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, 0, 300);
    }

    /**
     * Cancels and clears the task and the timer; each null check means it does nothing when no
     * poller is running.
     */
    public void stopTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 滑动时停止正在播放的视频
     */
    public void stopVideoWhileScroling(int firstVisibleItem) {
        // Acts only when the first visible position has changed. If a row is active, it resets
        // that row like resetHolder, sets the label from the duration of the item at the
        // previously stored position, stops the poller and clears the current row. The stored
        // position is updated whenever it changes, active row or not.
        if (this.mFirstVisibleItem != firstVisibleItem) {
            VideoCopysModel model = getItem(this.mFirstVisibleItem);
            if (mCurrentPlayHolder != null && model != null) {//只有当前有视频播放或暂停时才停止播放
                mCurrentPlayHolder.video_view.stopPlayback();
                mCurrentPlayHolder.iv_video_pause.setVisibility(View.GONE);
                mCurrentPlayHolder.iv_video_play.setVisibility(View.VISIBLE);
                mCurrentPlayHolder.iv_cover.setVisibility(View.VISIBLE);
                mCurrentPlayHolder.layout_time_progress.setVisibility(View.GONE);
                mCurrentPlayHolder.horization_progress.setVisibility(View.VISIBLE);
                mCurrentPlayHolder.sb_process.setProgress(0);//进度回位
                mCurrentPlayHolder.horization_progress.setProgress(0);
                mCurrentPlayHolder.tv_time.setText("00:00/" + StringUtil.MsToSecond((int) model.getVideoTime()));
                stopTimerTask();
                mCurrentPlayHolder = null;
            }
            this.mFirstVisibleItem = firstVisibleItem;
        }
    }

    /**
     * Cached child views of one row, plus the path that row was last bound to.
     */
    public class AutoPlayHolder {
        public ImageView iv_cover, iv_video_play, iv_video_scale_big, iv_video_pause;// 视频播放按钮, iv_video_scale_big按钮播放全屏
        public MySeekBar sb_process;//视频轮训展示播放进度
        public ProgressBar horization_progress;//竖屏记录进度的的
        public TextView tv_time, tv_video_name;
        public TextView tv_upload, tv_share, tv_more;//上传\分享\更多
        public VideoView video_view;
        public LinearLayout layout_time_progress;//视频播放进度条
        public String boundPath;
    }
}

/*
 * Shows locally recorded song videos as list rows, with inline playback, upload and sharing.
 * getView binds each model to a recycled row whose ViewHolder owns that row's MediaPlayer, and
 * onClick routes row buttons through the holder stored in each button's tag. Uploads go through
 * WSSongUploadController, whose callbacks match a file path back to its model and on-screen row. A
 * finished upload creates a server composition and marks the model as uploaded, which share() then
 * relies on. The adapter shares mCurVideoViewHolder, currentPosition, uploadProgressMap,
 * convertViews and mPendingShareModel across all of these paths.
 */
package com.calsavex.funmily.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.util.WSSongUploadController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.dialog.LocalDownloadRecordDialog;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.songHandler.CreateCompositionTask;
import com.calsavex.funmily.task.songHandler.GetCompositionByIdTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.MySeekBar;
import com.obtazo.library.widget.progress.CircleProgressView;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter is its own listener for upload callbacks, row button clicks, touches on the video
 * surfaces and list scrolling, so all of that state lives in this one instance.
 */
public class LocalDownloadRecordAdapter extends AbsAdapter<VideoCopysModel> implements
        WSSongUploadController.onGetUploadUrlListener, View.OnTouchListener, View.OnClickListener, AbsListView.OnScrollListener {
    public static final String TAG = "LocalDownloadRecordAdapter";
    private Context mContext;
    /**
     * List position of the row last started with the play button; onScrollStateChanged compares it
     * with the visible range.
     */
    private int currentPosition;
    /**
     * Model last passed to share(); the positive button of the "upload first?" dialog uploads this
     * model.
     */
    private VideoCopysModel mPendingShareModel;
    /**
     * Pattern uses hh, the 12-hour hour field; the result becomes the status text shown after a
     * successful upload.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Last reported upload percentage per file path, used to drop repeated values; onUploadFinish
     * removes the entry.
     */
    public Map<String, Integer> uploadProgressMap = new HashMap<>();
    /**
     * Every row view this adapter has inflated; rows are only ever added. Upload callbacks search
     * it by file name to reach a row without a position.
     */
    private List<View> convertViews = new ArrayList<>();
    /**
     * Built on first share and reused afterwards.
     */
    private SharePopupWindow sharePopupWindow;
    /**
     * Target of stop() for scrolling, stopCurrentPlay and the next play click, and of the 3-second
     * control hide.
     */
    private ViewHolder mCurVideoViewHolder;//正在播放的

    /**
     * setOnScrollListener keeps a single listener, so this replaces any scroll listener already
     * set on the ListView.
     */
    public LocalDownloadRecordAdapter(Context context, ListView listView) {
        mContext = context;
        listView.setOnScrollListener(this);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");

    }

    /**
     * Inflation and listener wiring happen once per physical row; every call then rebinds the
     * holder to the item at position and resets it to the stopped state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder tagHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_local_records2, null);
            tagHolder = new ViewHolder(convertView);

            ViewGroup.LayoutParams params = tagHolder.coverImage.getLayoutParams();
            ViewGroup.LayoutParams videoParams = tagHolder.videoView.getLayoutParams();
            int width = DipUtil.getScreenWidth();
            // Keeps a 16:9 box at full screen width, e.g. width 1080 gives 1080 * 9 / 16 = 607.5,
            // truncated to 607.
            int height = (int) (width * 9F / 16F);
            params.width = width;

            params.height = height;

            videoParams.width = width;
            videoParams.height = height;

            tagHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(tagHolder);
            // Added only on inflation, so each physical row view appears once in the list.
            convertViews.add(convertView);

            // Listeners are wired once; the holder they act on is read from each button's tag,
            // which is refreshed on every bind below.
            tagHolder.btStart.setOnClickListener(this);
            tagHolder.tvUpload.setOnClickListener(this);
            tagHolder.ivVideoScaleBig.setOnClickListener(this);
            tagHolder.btMenu.setOnClickListener(this);
            tagHolder.tvShare.setOnClickListener(this);
            tagHolder.videoView.setOnTouchListener(this);

        } else {
            tagHolder = (ViewHolder) convertView.getTag();
        }
        final VideoCopysModel entity = getItem(position);

        // Stores the row's video path under this key; findViewByFilePath compares only the file
        // name part of it with upload callback paths.
        convertView.setTag(R.id.tv_song_name, entity.getVideoPath());
        // A null or empty cover is passed as null so the placeholder drawable shows.
        if (!TextUtils.isEmpty(entity.cover)) {
            Log.e(TAG, "getView: entity.cover: " + entity.cover);
            AsyncImageManager.downloadAsync(tagHolder.coverImage, entity.cover, R.drawable.sycn_song_head);
        } else {
            AsyncImageManager.downloadAsync(tagHolder.coverImage, null, R.drawable.sycn_song_head);
        }

        tagHolder.entity = entity;
        tagHolder.position = position;

        // Stops any player left from this view's previous item, so a recycled row never keeps
        // playing another item's video.
        tagHolder.stop();
        tagHolder.videoView.setVisibility(View.GONE);
        tagHolder.layoutTimeProgress.setVisibility(View.GONE);
        tagHolder.sbProcess.setProgress(0);
        tagHolder.horizationProgress.setProgress(0);
        tagHolder.sbProcess.setMax(100);

        tagHolder.btStart.setTag(tagHolder);
        tagHolder.tvUpload.setTag(tagHolder);
        tagHolder.ivVideoScaleBig.setTag(tagHolder);
        tagHolder.btMenu.setTag(tagHolder);
        tagHolder.tvShare.setTag(tagHolder);
        tagHolder.tvName.setText(entity.getSongName());

        // Status null or 0 means idle: upload button shown, share and menu enabled. Status 5 shows
        // the progress circle and disables share and menu. Any other status leaves these four
        // controls as the view already had them.
        if(entity.status == null || entity.status.curStatus() == 0) {
            tagHolder.progressView.setVisibility(View.INVISIBLE);
            tagHolder.tvUpload.setVisibility(View.VISIBLE);
            tagHolder.tvShare.setEnabled(true);
            tagHolder.btMenu.setEnabled(true);
        } else if(entity.status.curStatus() != 1 && entity.status.curStatus() == 5) {
            tagHolder.progressView.setVisibility(View.VISIBLE);
            tagHolder.tvUpload.setVisibility(View.GONE);
            tagHolder.tvShare.setEnabled(false);
            tagHolder.btMenu.setEnabled(false);
        }
        return convertView;
    }


    @Override
    public void onClick(View v) {
        // Every view wired in getView carries its ViewHolder as tag, so the holder is the one
        // bound to the clicked row.
        final ViewHolder tagHolder = (ViewHolder) v.getTag();
        switch (v.getId()) {
            case R.id.tv_share:
                share(tagHolder.entity);
                break;
            case R.id.tv_upload:
                upLoad(tagHolder.entity);
                break;

            // Full-screen playback: the inline player is stopped first so two players don't run at
            // once.
            case R.id.iv_video_scale_big:
                if (mCurVideoViewHolder != null) {
                    mCurVideoViewHolder.stop();
                }
                Util.playMp4(mContext, tagHolder.entity);
                break;
            case R.id.iv_start:
                // The previous holder is stopped before being replaced, so starting from here
                // leaves at most one inline player running.
                if (mCurVideoViewHolder != null) {
                    mCurVideoViewHolder.stop();
                }
                mCurVideoViewHolder = tagHolder;
                currentPosition = tagHolder.position;
                mCurVideoViewHolder.start();

                // Hides the time and seek panel after 3 seconds, leaving the thin progress bar.
                v.postDelayed(makeTimeProgressGone, 3000);

                break;
            case R.id.bt_menu:
                showMenu(tagHolder.entity);
                break;
            default:
                break;
        }
    }

    /**
     * When scrolling settles, playback stops if the playing row is outside the visible range, e.g.
     * currentPosition 7 with rows 2 to 6 visible stops it, while rows 5 to 9 keep it playing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mCurVideoViewHolder != null) {
            Log.i("player", currentPosition + ":" + view.getFirstVisiblePosition() + ":" + view.getLastVisiblePosition());
            if (view.getFirstVisiblePosition() <= currentPosition && view.getLastVisiblePosition() >= currentPosition) {
            } else {
                mCurVideoViewHolder.stop();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Stops the current inline player for callers outside the adapter; the holder reference itself
     * is kept.
     */
    public void stopCurrentPlay() {
        if (mCurVideoViewHolder != null) {
            mCurVideoViewHolder.stop();
        }
    }


    /**
     * Row views plus that row's own MediaPlayer and Surface. Playback needs both a Surface from
     * the TextureView and a data source, and start() and onSurfaceTextureAvailable each build and
     * prepare a player. Playback begins only from onPrepared.
     */
    private static class ViewHolder implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

        private final ImageView coverImage;
        public final RelativeLayout rlMenu;
        private final View btMenu;
        private final CircleProgressView progressView;
        private final TextView tvName;
        private final TextureView videoView;
        private final View btStart;
        private final LinearLayout layoutTimeProgress;
        private final TextView tvTime;
        private final MySeekBar sbProcess;
        private final ImageView ivVideoScaleBig;
        private final ProgressBar horizationProgress;
        private final View tvShare;
        private final View tvUpload;
        private Surface mSurface;
        private MediaPlayer mediaPlayer;
        private Activity activity;
        private ProgressThread progressThread;
        private VideoCopysModel entity;
        private int position;

        private ViewHolder(View convertView) {
            activity = (Activity) convertView.getContext();

            coverImage = (ImageView) convertView.findViewById(R.id.iv);
            rlMenu = (RelativeLayout) convertView.findViewById(R.id.rl_menu);
            btMenu = convertView.findViewById(R.id.bt_menu);
            progressView = (CircleProgressView) convertView.findViewById(R.id.pv);
            tvName = (TextView) convertView.findViewById(R.id.tv_name);
            videoView = (TextureView) convertView.findViewById(R.id.video_view);
            btStart = convertView.findViewById(R.id.iv_start);
            layoutTimeProgress = (LinearLayout) convertView.findViewById(R.id.layout_time_progress);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            sbProcess = (MySeekBar) convertView.findViewById(R.id.sb_process);
            ivVideoScaleBig = (ImageView) convertView.findViewById(R.id.iv_video_scale_big);
            horizationProgress = (ProgressBar) convertView.findViewById(R.id.horization_progress);
            tvShare = convertView.findViewById(R.id.tv_share);
            tvUpload = convertView.findViewById(R.id.tv_upload);

            videoView.setSurfaceTextureListener(this);
        }

        /**
         * If the surface already exists, the player is built and prepared here; otherwise making
         * videoView visible lets the TextureView deliver its surface to onSurfaceTextureAvailable,
         * which builds the player.
         */
        public void start() {
            Log.i("player", "start");
            horizationProgress.setVisibility(View.GONE);
            showPlayStateUi();

            if (mSurface != null) {
                initMediaPlayer();
                try {
                    // The path comes from the bound entity, so getView must have set entity before
                    // start() runs.
                    mediaPlayer.setDataSource(Util.getVideoPathAccordingType(entity));
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            videoView.setVisibility(View.VISIBLE);
        }

        private void stop() {
            // The field is cleared first so the progress updater and later calls see null at once.
            // stop() runs here, while release() runs on a separate thread.
            final MediaPlayer tempMediaPlayer = mediaPlayer;
            mediaPlayer = null;
            // Dropping the reference doesn't end the thread; its loop exits by itself once
            // showStopStateUi hides videoView.
            progressThread = null;
            showStopStateUi();
            if (tempMediaPlayer != null) {
                tempMediaPlayer.stop();
                new Thread() {
                    MediaPlayer t = tempMediaPlayer;

                    @Override
                    public void run() {
                        t.release();
                    }
                }.start();

            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i("player", "onSurfaceTextureAvailable");

            // Wraps the new texture in a Surface and immediately builds and prepares a player for
            // the bound entity.
            mSurface = new Surface(surface);
            initMediaPlayer();
            try {
                mediaPlayer.setDataSource(Util.getVideoPathAccordingType(entity));
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i("player", "onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture; the Surface
            // reference is dropped and playback stopped to match.
            mSurface = null;
            stop();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        private void initMediaPlayer() {
            mediaPlayer = new MediaPlayer();
            // Without a surface the player is still built, but its video has nowhere to render.
            if (mSurface != null) {
                try {
                    mediaPlayer.setSurface(mSurface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        }

        /**
         * Shows an error toast and stops. Returning false tells MediaPlayer the error wasn't
         * handled, which leads to the completion callback as well.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            ToastUtil.showErrorToast("播放出错");
            stop();
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Each prepare starts a new ProgressThread to drive the time display.
            mp.start();
            progressThread = new ProgressThread();
            progressThread.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only the UI returns to the stopped state; the player object stays until stop() runs.
            showStopStateUi();
        }

        private void showStopStateUi() {
            layoutTimeProgress.setVisibility(View.GONE);
            btStart.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
            horizationProgress.setVisibility(View.GONE);
        }

        /**
         * Both progress views restart at 0, and the time panel shows while the thin bar stays
         * hidden until makeTimeProgressGone swaps them.
         */
        private void showPlayStateUi() {
            sbProcess.setProgress(0);
            horizationProgress.setProgress(0);
            btStart.setVisibility(View.INVISIBLE);
            coverImage.setVisibility(View.INVISIBLE);
            layoutTimeProgress.setVisibility(View.VISIBLE);
            horizationProgress.setVisibility(View.GONE);

        }

        /**
         * Once per second, posts a UI update with the player's position and duration in
         * milliseconds. Before the first update the seek bar max is still the 100 set in getView;
         * after it, e.g. position 1000 and duration 60000 give progress 1000 of max 60000.
         */
        private class ProgressThread extends Thread {
            @Override
            public void run() {
                while (true) {
                    // The check runs before each sleep, so the loop ends within about one second
                    // after the activity finishes or the video view is hidden.
                    if (activity.isFinishing() || videoView.getVisibility() != View.VISIBLE) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int currentPosition = 0;
                                int duration = 0;
                                // Copied to a local because stop() may null the field between the
                                // check and the reads; a missing or paused player reports 0 for
                                // both values.
                                MediaPlayer tempMediaPlayer = mediaPlayer;
                                if (tempMediaPlayer != null && tempMediaPlayer.isPlaying()) {
                                    currentPosition = tempMediaPlayer.getCurrentPosition();
                                    duration = tempMediaPlayer.getDuration();
                                }
                                sbProcess.setProgress(currentPosition);
                                tvTime.setText(StringUtil.MsToSecond(currentPosition) + "/" + StringUtil.MsToSecond(duration));
                                horizationProgress.setProgress(currentPosition);
                                // Max is only updated from a known duration, so an idle player
                                // doesn't set max to 0.
                                if (duration > 0) {
                                    horizationProgress.setMax(duration);
                                    sbProcess.setMax(duration);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private void showMenu(VideoCopysModel entity) {
        // Passes the adapter itself to the dialog along with the entity.
        new LocalDownloadRecordDialog(mContext, 0, entity, this).show();
    }

    /**
     * Each call builds a new upload controller with this adapter as its listener. The device id
     * from Constants is preferred, and the entity's own deviceId is used otherwise. The status
     * becomes Uploading whenever the file exists, and a missing file only shows a toast.
     */
    public void upLoad(VideoCopysModel entity) {
        Log.e(TAG, "upLoad: songName:" + entity.getSongName() );
        WSSongUploadController wsSongUploadController = new WSSongUploadController(mContext, this);
        String videoPath = Util.getVideoPathAccordingType(entity);
        if(new File(videoPath).exists()) {
            if (Constants.getDeviceInfo() != null && Constants.getDeviceInfo().deviceId != null) {
                wsSongUploadController.uploadFile(videoPath, Constants.getDeviceInfo().deviceId, "mp4", entity.uid);
            } else if (!TextUtils.isEmpty(entity.deviceId)) {
                wsSongUploadController.uploadFile(videoPath, entity.deviceId, "mp4", entity.uid);
            }
            entity.setStatus(new VideoCopysModel.Uploading());
        } else {
            ToastUtil.showErrorToast("文件不存在！");
        }

    }

    /**
     * Walks the list in order, comparing each model's resolved video path with filePath. An entry
     * whose path is empty ends the search with null.
     */
    private VideoCopysModel findModeByFilePath(String filePath) {
        for (VideoCopysModel entity : getList()) {
            String path = Util.getVideoPathAccordingType(entity);
            if(TextUtils.isEmpty(path)) {
                return null;
            }
            if (path.equals(filePath)) {
                return entity;
            }
        }
        Log.e(TAG, "findModeByFilePath: can not find model --->" + filePath );
        return null;
    }

    /**
     * Matches by file name only, not by full path, against the path tag stored in getView; returns
     * null when no inflated row carries that name.
     */
    private View findViewByFilePath(String filePath) {
        String nameOfFilePath = FileUtil.getFilename(filePath);
        for (View convertView : convertViews) {
            String nameOfTag = FileUtil.getFilename((String) convertView.getTag(R.id.tv_song_name));
            if (nameOfFilePath.equals(nameOfTag)) {
                return convertView;
            }
        }
        Log.e(TAG, "findViewByFilePath: cant not find view --->" + nameOfFilePath );
        return null;
    }

    @Override
    public void onGetToken(TokenModel token, String url) {
        Log.e(TAG, "onGetToken: " + url);
    }

    @Override
    public void onGetTokenFail(String filePath) {
        Log.e(TAG, "onGetTokenFail: " + filePath);
        // A token failure is handled like a failed upload: the status is reset and the row
        // refreshed.
        failUpload(filePath);
    }

    /**
     * Marks the model as uploading and, if a row view with this file name exists, switches it from
     * the upload button to the progress circle right away.
     */
    @Override
    public void onStartUpload(String filePath) {
        VideoCopysModel mode = findModeByFilePath(filePath);
        if(mode != null) {
            mode.setStatus(new VideoCopysModel.Uploading());
        }
        View convertView = findViewByFilePath(filePath);
        final ViewHolder viewHolder = convertView != null ? (ViewHolder) convertView.getTag() : null;
        if (viewHolder != null) {
            viewHolder.tvUpload.setVisibility(View.GONE);
            viewHolder.progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUploadFail(String filePath) {
        Log.e(TAG, "onUploadFail: " + filePath);
        failUpload(filePath);
    }

    @Override
    public void onUploading(int progress, String filePath) {
        // Skips repeats, e.g. a second report of 40 for the same path returns here; only changed
        // values touch the row.
        if (uploadProgressMap.containsKey(filePath) && progress == uploadProgressMap.get(filePath)) {
            return;
        }

        uploadProgressMap.put(filePath, progress);
        View convertView = findViewByFilePath(filePath);
        Log.e(TAG, "onUploading: percent--> " + progress + "%");
        if (convertView != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.tvUpload.setVisibility(View.GONE);
            viewHolder.progressView.setVisibility(View.VISIBLE);
            // Percentage reported by the controller, shown on the row's circular progress view.
            viewHolder.progressView.setProgerss(progress);
        }
    }

    /**
     * Clearing the status makes getView show the upload button and enable share and menu again
     * after the refresh.
     */
    private void failUpload(String filePath) {
        VideoCopysModel modelByFilePath = findModeByFilePath(filePath);
        if (modelByFilePath != null) {
            modelByFilePath.setStatus(null);
            notifyDataSetChanged();
            ToastUtil.showErrorToast("上传失败：" + modelByFilePath.getSongName());
        }
    }

    @Override
    public void onUploadFinish(String url, final String filePath, String cover, String duration) {
        Log.e(TAG, "onUploadFinish: ---> " );
        uploadProgressMap.remove(filePath);
        Log.e(TAG, "onUploadFinish: before filePath:" + filePath);
        final VideoCopysModel modelByFilePath = findModeByFilePath(filePath);

        if(modelByFilePath != null) {
            final CreateCompositionTask.CreateCompositionRequest request = new CreateCompositionTask.CreateCompositionRequest(modelByFilePath, cover, duration);
            new CreateCompositionTask(mContext, request, new OnTaskCompleteListener<CreateCompositionTask.Composition>() {
                @Override
                public void onTaskComplete(CreateCompositionTask.Composition result) {
                    // share() reads 2 as uploaded and shares directly.
                    modelByFilePath.uploadStatus = 2;
                    modelByFilePath.setCompositionId(result.uid);
                    VideoCopysModel.Time e = new VideoCopysModel.Time();
                    e.name = mDateFormat.format(new Date(modelByFilePath.getLastModify()));
                    modelByFilePath.setStatus(e);
                    Log.e(TAG, "onTaskComplete: -->" + modelByFilePath.songName + " set status time ");
                    notifyDataSetChanged();
                    ToastUtil.showOkToast("上传成功：" + modelByFilePath.getSongName());

                    AbsDbHelper.saveOrUpdateDBModel(modelByFilePath, true);
                }

                @Override
                public void onTaskLoadMoreComplete(CreateCompositionTask.Composition result) {

                }

                @Override
                public void onTaskFailed(String resultDesc, int resultCode) {
                    // A failed composition call is treated like a failed upload.
                    failUpload(filePath);
                }

                @Override
                public void onTaskCancel() {

                }
            }).start();
        }
    }

    @Override
    public void onUploadRepeat(String filePath) {
        Log.e(TAG, "onUploadRepeat: --> " + filePath );
        final VideoCopysModel modelByFilePath = findModeByFilePath(filePath);
        final CreateCompositionTask.CreateCompositionRequest request = new CreateCompositionTask.CreateCompositionRequest(modelByFilePath, "", "");
        request.actionType = 1;
        new CreateCompositionTask(mContext, request, new OnTaskCompleteListener<CreateCompositionTask.Composition>() {
            @Override
            public void onTaskComplete(CreateCompositionTask.Composition result) {
                modelByFilePath.uploadStatus = 2;
                modelByFilePath.setCompositionId(result.uid);
                VideoCopysModel.Time e = new VideoCopysModel.Time();
                e.name = mDateFormat.format(new Date(modelByFilePath.getLastModify()));
                modelByFilePath.setStatus(e);
                Log.e(TAG, "onTaskComplete: -->" + modelByFilePath.songName + " set status time ");
                notifyDataSetChanged();
                ToastUtil.showOkToast("上传成功：" + modelByFilePath.getSongName());
            }

            @Override
            public void onTaskLoadMoreComplete(CreateCompositionTask.Composition result) {

            }

            @Override
            public void onTaskFailed(String resultDesc, int resultCode) {
                failUpload(filePath);
            }

            @Override
            public void onTaskCancel() {

            }
        }).start();
    }

    /**
     * Swaps the time panel for the thin progress bar on whichever holder is current when it runs,
     * not when it was posted.
     */
    public Runnable makeTimeProgressGone = new Runnable() {
        @Override
        public void run() {
            if (mCurVideoViewHolder != null) {
                mCurVideoViewHolder.layoutTimeProgress.setVisibility(View.GONE);
                mCurVideoViewHolder.horizationProgress.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Removes the video file, the list entry and the database record, refreshing the list between
     * the second and third steps.
     */
    public void delete(VideoCopysModel entity) {
        File file = new File(Util.getVideoPathAccordingType(entity));
        Log.e(TAG, "delete: file ---> " + file.getAbsolutePath() );
        FileUtil.deleteFile(file);
        getList().remove(entity);
        notifyDataSetChanged();

        AbsDbHelper.deleteDBModel(entity);
    }

    /**
     * On finger up over the current video, toggles between the time panel and the thin bar.
     * Showing the panel cancels any pending hide and schedules a new one 3 seconds later.
     * Returning true consumes every touch on any video view, including touches on rows that aren't
     * playing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mCurVideoViewHolder != null) {
                TextureView videoView = mCurVideoViewHolder.videoView;
                if (videoView != null && videoView == v) {
                    if (mCurVideoViewHolder.layoutTimeProgress.getVisibility() == View.VISIBLE) {
                        mCurVideoViewHolder.layoutTimeProgress.setVisibility(View.GONE);
                        mCurVideoViewHolder.horizationProgress.setVisibility(View.VISIBLE);
                    } else {
                        mCurVideoViewHolder.horizationProgress.setVisibility(View.GONE);
                        mCurVideoViewHolder.layoutTimeProgress.setVisibility(View.VISIBLE);
                        videoView.removeCallbacks(makeTimeProgressGone);
                        videoView.postDelayed(makeTimeProgressGone, 3000);
                    }
                }
            }
        }
        return true;
    }

    public void share(VideoCopysModel model) {
        // Stored first so that the upload dialog's positive button can reach this model later.
        mPendingShareModel = model;
        // Upload status 2 shares at once; 0 asks the server whether a composition exists for this
        // uid; 1 only shows a toast; any other value does nothing.
        if (model.getUploadStatus() == 2) {
            shareInternal(model);
        } else if (model.getUploadStatus() == 0) {
            GetCompositionByIdTask.GetCompositionByIdRequest request = new GetCompositionByIdTask.GetCompositionByIdRequest(model.uid);
            new GetCompositionByIdTask(mContext, request, new OnTaskCompleteListener<ArrayList<VideoCopysModel>>() {
                @Override
                public void onTaskComplete(ArrayList<VideoCopysModel> result) {
                    // A server match is treated as uploaded: its uid becomes the composition id,
                    // the model is saved, and sharing continues.
                    if (result != null && result.size() > 0) {
                        model.uploadStatus = 2;
                        model.compositionId = result.get(0).uid;
                        AbsDbHelper.saveOrUpdateDBModel(model, false);
                        shareInternal(model);
                    } else {
                        // The dialog is built through the main handler, offering to upload before
                        // sharing.
                        MainHandlerUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                Util.createAlertDialog(mContext, "该作品未上传，是否上传后再分享？", true, "提示", onClickListener,
                                        "上传", "取消", false, true).show();
                            }
                        });
                    }
                }

                @Override
                public void onTaskLoadMoreComplete(ArrayList<VideoCopysModel> result) {

                }

                @Override
                public void onTaskFailed(String resultDesc, int resultCode) {
                    ToastUtil.showErrorToast("获取作品状态失败,请检查网络");

                }

                @Override
                public void onTaskCancel() {

                }
            }).start();
        } else if (model.getUploadStatus() == 1) {
            ToastUtil.showErrorToast("作品上传中，请稍候");
        }
    }

    private void shareInternal(VideoCopysModel model) {
        // The popup window is created on first use, which requires mContext to be an Activity.
        if (sharePopupWindow == null) {
            sharePopupWindow = new SharePopupWindow((Activity) mContext, SharePopupWindow.ShareType.photoAlbum);
        }

        UMImage umImage = null;

        // Image priority: the server cover, then a local cover field that starts with "http" in
        // any letter case, then the bundled default icon.
        if (!TextUtils.isEmpty(model.getServerCover())) {
            umImage = new UMImage(mContext, model.getServerCover());
        } else if (!TextUtils.isEmpty(model.cover) && model.cover.toLowerCase().startsWith("http")) {
            umImage = new UMImage(mContext, model.getCover());
        } else {
            umImage = new UMImage(mContext, R.drawable.icon_share_default);
        }

        // The share link appends compositionId and a fixed tableType of 1 to the configured base
        // URL; the title joins song name and nickname with '-'.
        String title = model.getSongName() + '-' + model.nickName;
        sharePopupWindow.showShareView(Constants.shareCompositionUrl + model.compositionId + "&tableType=1",
                title + " - 星光盒子，最好的家庭娱乐APP", umImage, title, "星光盒子，最好的家庭娱乐APP");
    }

    /**
     * Only the positive button acts, uploading the model saved by share(); cancelling does
     * nothing.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mPendingShareModel != null) {
                    upLoad(mPendingShareModel);
                }
            }
        }
    };
}

/*
 * Binds a list of locally recorded videos to rows that can play inline, open a full-screen player,
 * upload, share or open a menu. getView inflates or reuses rows, keeps every inflated row in
 * convertViews and tags each row with its video path. Upload callbacks carry only a local path,
 * and that tag lets them find both the model and the row on screen. Only one row plays inline at a
 * time: mCurVideoViewHolder tracks it, and a new start, scrolling it out of view, completion, an
 * error or surface destruction stops it. An upload reports progress through a progress circle,
 * then CreateSightTask records the work on the server before the model is marked uploaded and
 * saved.
 */
package com.calsavex.funmily.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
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
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.activity.util.WSUploadSightController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.dialog.LocalRecordDialog;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.CreateSightTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.MySeekBar;
import com.obtazo.library.widget.progress.CircleProgressView;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One adapter instance is the click, touch and scroll listener for every row, so each clickable
 * view must carry its row's ViewHolder as its tag.
 */
public class LocalRecordAdapter extends AbsAdapter<VideoCopysModel> implements WSUploadSightController.onGetUploadUrlListener, View.OnTouchListener, View.OnClickListener, AbsListView.OnScrollListener {


    public static final String TAG = "LocalRecordAdapter";
    private Context mContext;
    private SharePopupWindow sharePopupWindow;

    /**
     * Holds every row view inflated so far, in inflation order. Nothing here removes entries, and
     * findViewByFilePath searches this list using the path tag set in getView.
     */
    private List<View> convertViews = new ArrayList<>();

    /**
     * Last reported upload percent per local path. onUploading uses it to skip repeats, and
     * onUploadFinish removes the entry stored under progressKey.
     */
    public Map<String, Integer> uploadProgressMap = new HashMap<>();
    /**
     * Model whose share was requested, kept so the upload-first dialog's positive button knows
     * which item to upload.
     */
    private VideoCopysModel mShareModel;

    /**
     * The adapter registers itself as the list's scroll listener so that an inline video scrolled
     * out of view can be stopped.
     */
    public LocalRecordAdapter(Context mContext, ListView listView) {
        this.mContext = mContext;
        listView.setOnScrollListener(this);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder vh = null;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_local_records2, null);
            vh = new ViewHolder(view);


            ViewGroup.LayoutParams ivLayoutParams = vh.iv.getLayoutParams();
            ViewGroup.LayoutParams vvLayoutParams = vh.vv.getLayoutParams();

            // The cover is a square as wide as the screen, because 4d / 4 is 1: a 1080 px wide
            // screen gives a 1080 x 1080 cover.
            ivLayoutParams.width = DipUtil.getScreenWidth();
            ivLayoutParams.height = (int) (DipUtil.getScreenWidth() * 4d / 4);

            Log.e(TAG, "getView: iv width:" + ivLayoutParams.width +
                    "  height:" + ivLayoutParams.height +
                    "  vh.iv.getWidth:" + vh.iv.getWidth() +
                    "   view.getWidth:" + view.getWidth() +
                    "  parent width:" + parent.getWidth() +
                    " parent:" + parent
            );

            // The video view starts with the cover's box, and the per-item sizing further down
            // replaces it on every bind.
            vvLayoutParams.width = DipUtil.getScreenWidth();
            vvLayoutParams.height = ivLayoutParams.height;


            view.setTag(vh);

            // Only newly inflated rows are added here. Reused rows are already in the list, and
            // their path tag is overwritten on each bind.
            convertViews.add(view);
            // Listeners are attached once per row. The current ViewHolder is put into each
            // button's tag further down, so onClick reaches the item bound now.
            vh.btStart.setOnClickListener(this);
            vh.tvUpload.setOnClickListener(this);
            vh.ivVideoScaleBig.setOnClickListener(this);
            vh.btMenu.setOnClickListener(this);
            vh.tvShare.setOnClickListener(this);

        } else
            vh = (ViewHolder) view.getTag();
        final VideoCopysModel entity = getItem(position);
        // The tag keyed by the song-name id stores the video path, and upload callbacks match
        // their local path against it.
        view.setTag(R.id.tv_song_name, entity.getVideoPath());
        if (!TextUtils.isEmpty(entity.cover)) {
            Log.e(TAG, "getView: entity.cover: " + entity.cover);
            AsyncImageManager.downloadAsync(vh.iv, entity.cover, R.drawable.sycn_song_head);
        } else
            AsyncImageManager.downloadAsync(vh.iv, null, R.drawable.sycn_song_head);

        vh.entity = entity;
        vh.position = position;
        // A reused row may still be playing an earlier item, so its player is stopped and its
        // controls are reset before the new item is shown.
        vh.stop();
        vh.layoutTimeProgress.setVisibility(View.GONE);
        vh.sbProcess.setProgress(0);
        vh.horizationProgress.setProgress(0);
        vh.sbProcess.setMax(100);
        vh.btStart.setTag(vh);
        vh.tvUpload.setTag(vh);
        vh.ivVideoScaleBig.setTag(vh);
        vh.btMenu.setTag(vh);
        vh.tvShare.setTag(vh);

        int width = entity.getVideoWidth();
        int height = entity.getVideoHeight();

        PointF videoSize = new PointF(width, height);
        ViewGroup.LayoutParams ivLayoutParams = vh.iv.getLayoutParams();
        // Fits the video's own width and height into the cover's box, and the resulting size is
        // given to the TextureView.
        Point point = Util.calculateProperSize(new PointF(ivLayoutParams.width, ivLayoutParams.height), videoSize);
        ViewGroup.LayoutParams vvLayoutParams = vh.vv.getLayoutParams();
        vvLayoutParams.width = point.x;
        vvLayoutParams.height = point.y;
        Log.e(TAG, "getView: videoWidth:" + width);
        Log.e(TAG, "getView: videoHeight:" + height);

        //tap toggles the playback progress controls
        vh.vv.setOnTouchListener(this);
        vh.vv.setVisibility(View.GONE);

        vh.tvName.setText(entity.getSongName());
        // Status 5 shows the progress circle, hides the upload button and disables share and menu.
        // A null status or status 0 restores the idle controls. Any other nonzero status leaves
        // these four views as they were.
        if (entity.status != null && entity.status.curStatus() != 0) {
            if (entity.status.curStatus() == 5) {
                vh.pv.setVisibility(View.VISIBLE);
                vh.tvUpload.setVisibility(View.GONE);
                vh.tvShare.setEnabled(false);
                vh.btMenu.setEnabled(false);
            }
        } else {
            vh.pv.setVisibility(View.INVISIBLE);
            vh.tvUpload.setVisibility(View.VISIBLE);
            vh.tvShare.setEnabled(true);
            vh.btMenu.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // getView stores the row's ViewHolder in the tag of every view whose id is handled below,
        // so this cast matches those clicks.
        ViewHolder vh = (ViewHolder) v.getTag();
        switch (v.getId()) {
            case R.id.bt_menu:
                showMenu(vh.entity);
                break;
            case R.id.tv_upload:
                upLoad(vh.entity);
                break;

            case R.id.iv_video_scale_big:
                // mCurVideoViewHolder is set only after some row's start button has been pressed;
                // its inline player is stopped before the full-screen one starts.
                if (mCurVideoViewHolder != null) {
                    mCurVideoViewHolder.stop();
                }
                playMp4(vh.entity);
                break;
            case R.id.tv_share:
                share(vh.entity);
                break;

            case R.id.iv_start:
                // Only one inline player is kept. The previous row stops before this row becomes
                // current, and currentPosition lets onScrollStateChanged tell when this row leaves
                // the screen.
                if (mCurVideoViewHolder != null) {
                    mCurVideoViewHolder.stop();
                }
                mCurVideoViewHolder = vh;
                currentPosition = vh.position;

                mCurVideoViewHolder.start();
                // After three seconds the time bar is hidden and the thin progress bar is shown in
                // its place.
                v.postDelayed(makeTimeProgressGone, 3000);
                break;
        }
    }

    private void playMp4(VideoCopysModel model) {
        // A null model or a path that is empty or only whitespace gets an error toast. Otherwise
        // the path, upload flag and an id go to the full-screen player.
        if (model == null || TextUtils.isEmpty(model.getVideoPath()) || TextUtils.isEmpty(model.getVideoPath().trim())) {
            ToastUtil.showErrorToast("播放视频失败");
            return;
        }
        Intent intent = new Intent(mContext, SimplePlayerActivity.class);
        intent.putExtra("param_path", model.getVideoPath());
        intent.putExtra("param_upload", model.isUpload);

        String compositionId = model.compositionId;
        // Sends compositionId when it is non-empty and falls back to songId otherwise.
        intent.putExtra("param_id", TextUtils.isEmpty(compositionId) ? model.songId : compositionId);
        mContext.startActivity(intent);
    }

    public void stopCurrentPlay() {
        if (mCurVideoViewHolder != null)
            mCurVideoViewHolder.stop();
    }

    private void showMenu(VideoCopysModel entity) {
        LocalRecordDialog dialog = new LocalRecordDialog(mContext, 0, entity, this);
        dialog.show();
    }


    /**
     * Follows one of two paths. A file not yet uploaded goes to the upload controller, and the
     * callbacks below finish the work. An uploaded file only sends its details through
     * CreateSightTask with an empty URL and flag "1". In that case the success toast shows as soon
     * as the task starts.
     */
    public void upLoad(VideoCopysModel model) {
        if (!model.isUpload()) { //上传视频
            // The adapter's context must be an Activity for this cast to succeed.
            WSUploadSightController controller = new WSUploadSightController((Activity) mContext);
            controller.setUploadListener(this);
            controller.uploadFile(model);
            // The model is marked as uploading and the rows are rebound, so the progress circle
            // appears before any callback arrives.
            model.setStatus(new VideoCopysModel.Uploading());
            notifyDataSetChanged();
        } else { //只添加视频信息
            CreateSightTask.CreateSightRequest sightParams = new CreateSightTask.CreateSightRequest(model, "", "1");
            new CreateSightTask(mContext, sightParams).start();
            ToastUtil.showOkToast("上传成功");
        }
    }

    /**
     * Linear search by exact video path. It returns the first match, or logs and returns null.
     * Every item's getVideoPath() must be non-null for equals to be called.
     */
    private VideoCopysModel findModeByFilePath(String filePath) {
        List<VideoCopysModel> list = getList();
        for (VideoCopysModel model : list) {
            if (model.getVideoPath().equals(filePath))
                return model;
        }

        Log.e(TAG, "findModeByFilePath: can not find model --->" + filePath);
        return null;
    }

    /**
     * Returns the first inflated row whose most recent bind was for this path, or null. Because
     * rows are reused, a row that has since been rebound to another item is no longer found.
     */
    private View findViewByFilePath(String filePath) {
        for (View view : convertViews) {
            String tagFilePath = (String) view.getTag(R.id.tv_song_name);
            if (filePath.equals(tagFilePath)) {
                return view;
            }

        }
        Log.e(TAG, "findViewByFilePath: cant not find view --->" + filePath);
        return null;
    }

    @Override
    public void onGetToken(TokenModel token, String localPath) {
        Log.e(TAG, "onGetToken: " + localPath);
    }

    @Override
    public void onGetTokenFail(String localPath) {
        // A token failure is handled the same way as an upload failure.
        Log.e(TAG, "onGetTokenFail: " + localPath);
        failUpload(localPath);
    }


    @Override
    public void onUploading(int percent, String localPath) {
        // A percent equal to the last one recorded for this path is ignored. For example, 42
        // followed by 42 updates the circle once.
        if (uploadProgressMap.containsKey(localPath) && percent == uploadProgressMap.get(localPath))
            return;

        // The percent is recorded even when no row shows this path, so a later repeat is still
        // skipped.
        uploadProgressMap.put(localPath, percent);
        View view = findViewByFilePath(localPath);
        Log.e(TAG, "onUploading: percent--> " + percent + "%");
        if (view != null) {
            ViewHolder vh = (ViewHolder) view.getTag();
            vh.tvUpload.setVisibility(View.GONE);
            vh.pv.setVisibility(View.VISIBLE);
            vh.pv.setProgerss(percent);
        }
    }

    @Override
    public void onUploadRepeat(String localPath) {

    }

    @Override
    public void onStartUpload(String localPath) {
        // The status changes without notifyDataSetChanged. Instead the matching row, if one is
        // found, switches to the progress circle directly.
        VideoCopysModel modeByFilePath = findModeByFilePath(localPath);
        if (modeByFilePath != null)
            modeByFilePath.setStatus(new VideoCopysModel.Uploading());
        View view = findViewByFilePath(localPath);
        if (view == null)
            return;
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh != null) {
            vh.tvUpload.setVisibility(View.GONE);
            vh.pv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUploadFail(String localPath) {
        Log.e(TAG, "onUploadFail: " + localPath);
        failUpload(localPath);
    }


    /**
     * Shared by token failure, upload failure and a failed or cancelled create task. It shows an
     * error toast, replaces the status with a Time instance and rebinds. An unknown path does
     * nothing, not even a toast.
     */
    private void failUpload(String localPath) {
        VideoCopysModel modeByFilePath = findModeByFilePath(localPath);
        if (modeByFilePath != null) {
            ToastUtil.showErrorToast("上传失败：" + modeByFilePath.getSongName());
            modeByFilePath.setStatus(new VideoCopysModel.Time());
            notifyDataSetChanged();
        }
    }

    @Override
    public void onUploadFinish(String fileKey, String localPath, String uploadUrl, String progressKey) {
        Log.e(TAG, "onUploadFinish: ");
        uploadProgressMap.remove(progressKey);
        final VideoCopysModel modeByFilePath = findModeByFilePath(localPath);
        if (modeByFilePath != null) {
            CreateSightTask.CreateSightRequest sightParams = new CreateSightTask.CreateSightRequest(modeByFilePath, uploadUrl, "0");
            CreateSightTask task = new CreateSightTask(mContext, sightParams, new OnTaskCompleteListener<CreateSightTask.SightInfoBean>() {
                @Override
                public void onTaskComplete(CreateSightTask.SightInfoBean result) {
                    Log.e(TAG, "onTaskComplete: ");
                    modeByFilePath.setStatus(new VideoCopysModel.Time());
                    modeByFilePath.setUpload(true);
                    // The uid returned by the server becomes songId, which later builds the share
                    // link.
                    modeByFilePath.setSongId(result.uid);
                    // Persists the new status, upload flag and id, so the uploaded state outlives
                    // the adapter.
                    AbsDbHelper.saveOrUpdateDBModel(modeByFilePath, false);
                    notifyDataSetChanged();
                    ToastUtil.showOkToast("上传成功：" + modeByFilePath.getSongName());

                }

                @Override
                public void onTaskLoadMoreComplete(CreateSightTask.SightInfoBean result) {
                }

                @Override
                public void onTaskFailed(String message, int errorCode) {
                    Log.e(TAG, "onTaskFailed: ");
                    // Failure and cancel both fall back to failUpload, which resolves the model
                    // again by its video path.
                    failUpload(modeByFilePath.getVideoPath());
                }

                @Override
                public void onTaskCancel() {
                    Log.e(TAG, "onTaskCancel: ");
                    failUpload(modeByFilePath.getVideoPath());
                }
            });
            task.start();
        }
    }

    /**
     * Removes the item from the backing list only. No file or database row is touched here.
     */
    public void delete(VideoCopysModel entity) {
        getList().remove(entity);
        notifyDataSetChanged();
    }


    /**
     * Posted three seconds after a start, and after a tap shows the time bar. It acts on whichever
     * row is current when it runs.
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
     * Row whose inline player was started most recently. It is null until a start button is
     * pressed, and stop() does not clear it.
     */
    private ViewHolder mCurVideoViewHolder;
    //记录当前是那个视频被点击播放了
    private int currentPosition;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger lift on the current row's video view toggles the controls. Every touch is
        // consumed by returning true, including touches on other rows.
        if (event.getAction() == MotionEvent.ACTION_UP && mCurVideoViewHolder != null) {
            TextureView vv = mCurVideoViewHolder.vv;
            LinearLayout layoutTimeProgress = mCurVideoViewHolder.layoutTimeProgress;
            if (vv == null)
                return true;
            if (vv != v)
                return true;
            if (layoutTimeProgress.getVisibility() == View.VISIBLE) {
                layoutTimeProgress.setVisibility(View.GONE);
                mCurVideoViewHolder.horizationProgress.setVisibility(View.VISIBLE);
            } else {
                mCurVideoViewHolder.horizationProgress.setVisibility(View.GONE);
                layoutTimeProgress.setVisibility(View.VISIBLE);
                // Any pending hide is removed first, so the time bar stays for a full three
                // seconds after the latest tap.
                vv.removeCallbacks(makeTimeProgressGone);
                vv.postDelayed(makeTimeProgressGone, 3000);
            }
        }
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //视频播放时上下滑动view看不见
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mCurVideoViewHolder != null) {
            Log.e(TAG, currentPosition + ":" + view.getFirstVisiblePosition() + ":" + view.getLastVisiblePosition());
            if (view.getFirstVisiblePosition() > currentPosition || view.getLastVisiblePosition() < currentPosition)
                mCurVideoViewHolder.stop();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void share(VideoCopysModel model) {
        mShareModel = model;
        // Sharing needs a server copy. A null or false upload flag shows an upload-first dialog
        // instead, and sharing does not follow that upload automatically.
        if (model.isUpload == null || !model.isUpload) {
            Util.createAlertDialog(mContext, "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消", false, true).show();
            return;
        }
        shareInternal(model);
    }

    private void shareInternal(VideoCopysModel model) {
        // The popup is created on first use and reused after that, which requires an Activity
        // context.
        if (sharePopupWindow == null)
            sharePopupWindow = new SharePopupWindow((Activity) mContext, SharePopupWindow.ShareType.photoAlbum);

        UMImage image = null;
        // Uses the server cover when one is set, and otherwise a bundled default share image.
        if (!TextUtils.isEmpty(model.serverCover))
            image = new UMImage(mContext, model.serverCover);
        else
            image = new UMImage(mContext, R.drawable.icon_share_default);

        String title = model.getSongName() + "-" + model.nickName;
        // The share link is the composition URL prefix followed by the song id and a table-type
        // parameter.
        sharePopupWindow.showShareView(Constants.shareCompositionUrl + model.getSongId() + "&tableType=2", title + " - 虫虫娱乐，最好的家庭娱乐APP", image, title, "虫虫娱乐，最好的家庭娱乐APP");
    }

    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button uploads the remembered model. Any other button just closes
            // the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE && mShareModel != null)
                upLoad(mShareModel);
        }

    };


    /**
     * Holder and inline player for one row. It owns the row's MediaPlayer and Surface, reacts to
     * surface and player events, and runs a progress thread during playback.
     */
    private static class ViewHolder implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
        private VideoCopysModel entity;
        private final ImageView iv ;
        private final CircleProgressView pv;
        private final TextView tvName;
        private final View btMenu;
        private final View btStart;
        private final LinearLayout layoutTimeProgress;
        private final TextView tvTime;
        private final MySeekBar sbProcess;
        private final ImageView ivVideoScaleBig;
        private final TextureView vv ;
        private final ProgressBar horizationProgress;
        private final View tvShare;
        private final View tvUpload;
        private int position;
        private MediaPlayer mediaPlayer;
        private Surface mSurface;
        private final Activity activity;
        private ProgressThread progressThread;


        private ViewHolder(View view) {
            // The row's context must be an Activity. The progress thread uses it to check for
            // finishing and to post updates to the UI thread.
            activity = (Activity) view.getContext();
            iv = (ImageView)view.findViewById(R.id.iv);
            btMenu = view.findViewById(R.id.bt_menu);
            pv = (CircleProgressView)view.findViewById(R.id.pv);
            tvName = (TextView)view.findViewById(R.id.tv_name);
            vv = (TextureView)view.findViewById(R.id.video_view);
            btStart = view.findViewById(R.id.iv_start);
            layoutTimeProgress = (LinearLayout)view.findViewById(R.id.layout_time_progress);
            tvTime = (TextView)view.findViewById(R.id.tv_time);
            sbProcess = (MySeekBar)view.findViewById(R.id.sb_process);
            ivVideoScaleBig= (ImageView)view.findViewById(R.id.iv_video_scale_big);
            horizationProgress = (ProgressBar)view.findViewById(R.id.horization_progress);
            tvShare = view.findViewById(R.id.tv_share);
            tvUpload = view.findViewById(R.id.tv_upload);

            // Surface readiness is reported to this holder, which then prepares its own player.
            vv.setSurfaceTextureListener(this);
        }

        /**
         * Switches to the playing UI first. A player is prepared here only when a Surface exists
         * and the texture is available; otherwise onSurfaceTextureAvailable prepares it. Playback
         * itself starts in onPrepared.
         */
        public void start() {
            horizationProgress.setVisibility(View.GONE);
            showPlayStateUi();
            if (mSurface != null && vv != null) {
                if (vv.isAvailable()) {
                    Log.e(TAG, "start:  position == mLastPlayedIndex -->" + position);
                    initMediaPlayer();
                    try {
                        mediaPlayer.setDataSource(Util.getVideoPathAccordingType(entity));
                        // The synchronous prepare runs on the calling thread. An IOException is
                        // only printed, which leaves the playing UI on screen with nothing
                        // playing.
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            vv.setVisibility(View.VISIBLE);

        }

        private void stop() {
            // The field is cleared before the player stops, so the progress runnable's local copy
            // sees null and stops reading it. release() then runs on a new thread, outside the
            // caller's thread.
            final MediaPlayer tempMediaPlayer = mediaPlayer;
            mediaPlayer = null;
            // Dropping this reference does not interrupt the thread. It exits on its own once
            // showStopStateUi hides vv.
            progressThread = null;
            showStopStateUi();
            if (tempMediaPlayer != null) {
                tempMediaPlayer.stop();
                new Thread() {

                    @Override
                    public void run() {
                        Log.e(TAG, "run: media player release" + String.valueOf(tempMediaPlayer));
                        tempMediaPlayer.release();
                    }
                }.start();

            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.e(TAG, "onSurfaceTextureAvailable");
            // Wraps the new texture in a Surface and prepares the bound entity's video right away,
            // and onPrepared then starts it.
            mSurface = new Surface(surfaceTexture);
            initMediaPlayer();
            try {
                mediaPlayer.setDataSource(Util.getVideoPathAccordingType(entity));
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.e(TAG, "onSurfaceTextureDestroyed");
            // The player stops first. Returning true tells the TextureView to release the
            // SurfaceTexture itself.
            stop();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }

        /**
         * Reuses an existing player through reset(), which drops its data source, or builds a new
         * one with these listeners on the music stream. Either way the current Surface is attached
         * when one exists.
         */
        public void initMediaPlayer() {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                mediaPlayer.reset();
            }
            if (mSurface != null) {
                try {
                    mediaPlayer.setSurface(mSurface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            ToastUtil.showErrorToast("播放出错");
            stop();
            // Returning false tells MediaPlayer to also call the completion listener after this
            // error.
            return false;
        }
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.e(TAG, "onPrepared: ");
            // Starts playback and a progress thread that refreshes the time text and both bars
            // once a second.
            mp.start();
            progressThread = new ProgressThread();
            progressThread.start();
        }
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e(TAG, "onCompletion: ");
            stop();
            showStopStateUi();
        }

        private void showStopStateUi() {
            layoutTimeProgress.setVisibility(View.GONE);
            btStart.setVisibility(View.VISIBLE);
            vv.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            horizationProgress.setVisibility(View.GONE);
        }


        private void showPlayStateUi() {
            // Resets both bars to zero, hides the cover and start button, and shows the time bar.
            // The thin bar stays hidden until the delayed runnable swaps them.
            sbProcess.setProgress(0);
            horizationProgress.setProgress(0);
            btStart.setVisibility(View.INVISIBLE);
            iv.setVisibility(View.INVISIBLE);
            layoutTimeProgress.setVisibility(View.VISIBLE);
            horizationProgress.setVisibility(View.GONE);

        }

        private class ProgressThread extends Thread {
            @Override
            public void run() {
                // Polls once a second until the activity is finishing or vv is no longer visible,
                // and posts each refresh to the UI thread.
                while (true) {
                    if (activity.isFinishing())
                        break;
                    if (vv.getVisibility() != View.VISIBLE)
                        break;
                    try {
                        Thread.sleep(1000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int currentPosition = 0;
                                int duration = 0;
                                // Works on a local copy because stop() may clear the field. When
                                // nothing is playing, both values stay 0 and the bars return to
                                // zero.
                                MediaPlayer tempMediaPlayer = mediaPlayer;
                                if (tempMediaPlayer != null && tempMediaPlayer.isPlaying()) {
                                    currentPosition = tempMediaPlayer.getCurrentPosition();
                                    duration = tempMediaPlayer.getDuration();
                                }

                                String currentTime = StringUtil.MsToSecond(currentPosition);
                                String totalTime = StringUtil.MsToSecond(duration);
                                sbProcess.setProgress(currentPosition);
                                tvTime.setText(currentTime + "/" + totalTime);
                                horizationProgress.setProgress(currentPosition);
                                // The maximum is taken from the duration only once it is positive.
                                // Until then the seek bar keeps the 100 set in getView.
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
}

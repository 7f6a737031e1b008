/*
 * Full-screen video playback screen that reads its source from the launching Intent and plays it
 * in a VideoView with the stock MediaController. The video type extra decides where the path and
 * uid come from: either a serialized composition model, which also restyles the title bar and
 * enables a share button, or plain string extras. onStop records the playback position while the
 * video is playing, and onResume restarts playback and seeks back to that position. Share flows
 * started from the popup complete through onActivityResult, which forwards results to the UMeng
 * share API.
 */
package com.calsavex.funmily.activity.util;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.task.composition.SendURLClickTask;
import com.obtazo.library.util.DipUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

public class SimplePlayerActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate, so callers must put values under exactly these keys.
     * PARAM_MODE carries the serialized CompositionModel and is read only for VIDEO_RANK.
     */
    public static final String PARAM_TYPE = "video_type";
    public static final String PARAM_MODE = "param_mode";
    public static final String PARAM_UPLOAD = "param_upload";
    public static final String PARAM_PATH = "param_path";
    public static final String PARAM_UID = "param_id";
    private VideoType videoType;
    private CompositionModel mModel;
    private VideoView mVideoView;
    private MediaController mMediaController;
    private SharePopupWindow mSharePopupWindow;
    private String mVideoPath;
    /**
     * Playback position in milliseconds, saved by onStop and used once by onResume; zero means
     * there is nothing to restore.
     */
    private int currentPlayTime;
    private String uid;
    private ProgressBar loading;

    /**
     * Chooses how onCreate reads its data: VIDEO_RANK from a CompositionModel extra, VIDEO_OTHER
     * from separate path and uid extras.
     */
    public enum VideoType {
        VIDEO_RANK, VIDEO_OTHER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        setShowOrderCount(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_player);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        loading = (ProgressBar) findViewById(R.id.loading);
        // 视频铺满整个屏幕
        ViewGroup.LayoutParams vlp = mVideoView.getLayoutParams();
        // The size comes from DipUtil's screen metrics, so the view is forced to the full screen
        // width and height rather than using its layout size.
        vlp.width = DipUtil.getScreenWidth();
        vlp.height = DipUtil.getScreenHeight();
        mVideoView.setLayoutParams(vlp);
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                // Showing the controller when playback ends keeps the play and seek controls on
                // screen so the video can be replayed.
                mMediaController.show();
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer arg0) {
                // The loading spinner stays visible until the player is prepared, that is, until
                // the source has opened and playback can begin.
                loading.setVisibility(View.GONE);
            }
        });

        // A missing extra yields null, which falls back to VIDEO_OTHER.
        videoType = (VideoType) getIntent().getSerializableExtra(PARAM_TYPE);
        if(videoType == null){
            videoType = VideoType.VIDEO_OTHER;
        }
        switch (videoType) {
            case VIDEO_RANK:
                // VIDEO_RANK depends on the PARAM_MODE extra. Its path, uid and song name drive
                // playback, stats and the title, and a non-null mModel is what enables sharing.
                mModel = (CompositionModel) getIntent().getSerializableExtra(PARAM_MODE);
                findViewById(R.id.titleLay).setBackgroundColor(Color.TRANSPARENT);
                setBtnTitleRightImage(R.drawable.btn_video_share);
                ((TextView)findViewById(R.id.txtTitle)).setTextColor(Color.WHITE);
                setTitle(mModel.songName);
                ((ImageView)findViewById(R.id.btn_title_left)).setImageResource(R.drawable.btn_return_pre);
                mVideoPath = mModel.path;
                uid = mModel.uid;
                break;
            case VIDEO_OTHER:
                mVideoPath = getIntent().getStringExtra(PARAM_PATH);
                uid = getIntent().getStringExtra(PARAM_UID);
                break;
        }

        // Stats are sent only when the caller set PARAM_UPLOAD. The uid comes from whichever
        // branch above ran, so that branch must already have assigned it.
        if (getIntent().getBooleanExtra(PARAM_UPLOAD, false)) {
            startStatsTask();
        }

        // A null or empty path closes the screen at once instead of attempting playback.
        if (!TextUtils.isEmpty(mVideoPath)) {
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
        } else {
            finish();
        }
    }

    /**
     * Sends a click-statistics request for uid. The null listener means the result is ignored.
     */
    private void startStatsTask() {
        SendURLClickTask.SendURLClickRequest mRequest = new SendURLClickTask.SendURLClickRequest(5, uid);
        SendURLClickTask mTask = new SendURLClickTask(this, mRequest, null);
        mTask.start();
    }

    @Override
    public void onBtnTitleRightClick(View v) {
        // Only the VIDEO_RANK branch sets mModel, so for VIDEO_OTHER the share button does
        // nothing.
        if(mModel==null){
            return;
        }
        // The popup is created lazily on the first click and reused on later clicks.
        if (mSharePopupWindow == null) {
            mSharePopupWindow = new SharePopupWindow(this, SharePopupWindow.ShareType.photoAlbum);
        }
        // The share URL is the configured base followed by the composition uid and its tableType
        // as a query parameter, for example base + "42&tableType=1".
        String url = Constants.shareCompositionUrl + mModel.uid + "&tableType=" + mModel.tableType;
        final String PROJECT_SHARE_TITLE = "虫虫娱乐，最好的家庭娱乐APP";
        final String PROJECT_SHARE_INFO = "虫虫娱乐，最好的家庭娱乐APP";
        final String PROJECT_SHARE_TEXT = mModel.songName + "-" + mModel.nickName;
        UMImage thumb;
        // Falls back to the bundled default icon when the composition has no cover URL.
        if (TextUtils.isEmpty(mModel.frontCover)) {
            thumb = new UMImage(this, R.drawable.icon_share_default);
        } else {
            thumb = new UMImage(this, mModel.frontCover);
        }
        mSharePopupWindow.showShareView(url, PROJECT_SHARE_TITLE, thumb, PROJECT_SHARE_TEXT, PROJECT_SHARE_INFO);
    }

    @Override
    public void onBackPressed() {
        // After super handles back, playback is stopped and the view reference is dropped. The
        // null reference then makes onStop and onResume skip the player.
        super.onBackPressed();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The position is saved only while playing. If the video is paused, currentPlayTime keeps
        // its earlier value, normally 0, and onResume does not seek.
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                currentPlayTime = mVideoView.getCurrentPosition();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // start runs on every resume, including the first one just after onCreate has already
            // started playback.
            mVideoView.start();
            // A saved position is applied once and then cleared so later resumes do not jump back.
            // For example, a video stopped at 12000 ms resumes at 12000 ms and the field resets to
            // 0.
            if (currentPlayTime != 0) {
                mVideoView.seekTo(currentPlayTime);
                currentPlayTime = 0;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UMeng share flows launched from the popup report back through this activity's result, so
        // they must be forwarded here.
        UMShareAPI.get(this).onActivityResult( requestCode, resultCode, data);
    }
}

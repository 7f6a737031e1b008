/*
 * Runs a hold-to-record short-video screen: the camera preview, recording, playback and then save,
 * upload or share of the clip. A background timer thread started in onCreate measures elapsed time
 * while recording and posts mProgressRunnable to the main thread, which updates the ring, the
 * seconds label and the stop-at-max check. A press on the record button calls startRecord and a
 * release calls stopRecord, which either drops clips under three seconds or moves mCurState to
 * CHOOSESAVEORDROP. From there the user keeps the clip (PLAYING, with the save/upload/share panel)
 * or drops it (back to RECORDING). The back key and the back icon both go through
 * intentToBackAccordingSTATUS, which acts on mCurState. Upload goes through
 * WSUploadSightController and then CreateSightTask, and sharing needs the clip to be uploaded
 * first.
 */
package com.calsavex.funmily.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.util.WSUploadSightController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.CreateSightTask;
import com.calsavex.funmily.util.CameraPreview;
import com.calsavex.funmily.util.RecordUtil;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.InputMethodUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.progress.CircleProgressView;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.File;

public class SightActivity extends BaseActivity
        implements Runnable, MediaPlayer.OnCompletionListener {

    /**
     * Result codes for the caller; save() returns SUCCESS, while the back paths return
     * RESULT_CANCELED instead of FAIL.
     */
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;
    public static final String TAG = "SightActivity";
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1020;
    /**
     * True between ACTION_DOWN and ACTION_UP on the record button, so a release re-enables the
     * button only after a matching press.
     */
    private boolean ACTION_DOWN = false;
    private RelativeLayout flPreview;
    private int mCurCam = 0;  //默认后置摄像头，前置摄像头为 1
    private Camera mCamera = null;
    private CameraPreview mCameraPreview;
    private RecordUtil mRecordUtil;
    private MediaRecorder mMediaRecorder;
    /**
     * Volatile because the timer thread reads it while the main thread writes it; it starts true
     * so the thread measures nothing until startRecord clears it.
     */
    private volatile boolean mPause = true;
    /**
     * Wall-clock millis when the current recording began; the timer subtracts it from now to get
     * mCurrentDuration.
     */
    private long mStart = 0;
    /**
     * 21 s cap in milliseconds; it is also the ring's max progress, so ring units are
     * milliseconds.
     */
    private long mMaxDuration = 21 * 1000;
    private long mCurrentDuration = 0;
    private CircleProgressView mPb;
    private ImageButton mBtRecord;
    private TextView mTvTime;
    private View mIvDropVideo;
    private View mIvDoNotDropVideo;
    private VideoView mPlayer;
    /**
     * Runs this activity's run() loop; it is started once in onCreate and ended through mStop in
     * onDestroy.
     */
    private Thread mTimer = new Thread(this);
    /**
     * Volatile loop flag for the timer thread, set only in onDestroy.
     */
    private volatile boolean mStop = false;
    private View mIvBack;
    private View mIvDoNotFree;
    private View mLLcontrolPanel;
    private View mIbSave;
    private View mIbUpload;
    private View mIbShare;
    private EditText mEtSongName;
    /**
     * Set when the user agrees to upload before sharing; the CreateSightTask callbacks read it to
     * call share() and then clear it.
     */
    private boolean mShareAfterUpload = false;
    private View mIvCircleRed;
    private ImageView mIvHengPingPromote;
    private View mIvPlayButton;
    private long mLastPressedTime = 0;
    /**
     * True from onStartUpload until the upload finishes or fails; while set, the share button only
     * shows a wait toast.
     */
    private boolean isUploading = false;
    private View mIvSwitchCamera;
    /* 上传文件 */
    private CircleProgressView mPbUploading;
    private View mIvUploadFinish;
    private TextView mTvUploadStatus;
    private View mLlUpLoadStatus;
    /* 分享 */
    private SharePopupWindow sharePopupWindow;
    /**
     * Screen state that decides what back does: RECORDING finishes, CHOOSESAVEORDROP asks before
     * dropping, PLAYING returns to the camera.
     */
    private STATE mCurState = STATE.RECORDING;

    /**
     * Handles the "upload before sharing?" dialog from share(); the positive button starts upload
     * and flags a share for when the sight record is created.
     */
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                upload();
                mShareAfterUpload = true;
                dialog.dismiss();
            } else {
                dialog.dismiss();
            }
        }
    };

    /**
     * Minimum clip length in ms, used only to place the red marker on the ring; stopRecord
     * compares against a literal 3 * 1000.
     */
    int mMinDuration = 3000;

    /**
     * Binds every view and click listener, sizes the player to the full screen, starts the fade of
     * the landscape hint and schedules the one-time placement of the red marker.
     */
    private void findViews() {
        flPreview = (RelativeLayout) findViewById(R.id.fl_preview);
        mBtRecord = (ImageButton) findViewById(R.id.bt_record);
        mPb = (CircleProgressView) findViewById(R.id.pb);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mIvDoNotFree = findViewById(R.id.iv_dont_free);

        mIvPlayButton = findViewById(R.id.iv_play_button);
        mIvPlayButton.setOnClickListener(this);

        // The ring's max progress is 21000, so mProgressRunnable can pass elapsed milliseconds
        // straight into setProgerss.
        mPb.setMaxProgress((int) mMaxDuration);
        mIvDropVideo = findViewById(R.id.iv_drop_video);
        mIvDropVideo.setOnClickListener(this);
        mIvDoNotDropVideo = findViewById(R.id.iv_do_not_drop_video);
        mIvDoNotDropVideo.setOnClickListener(this);
        mPlayer = (VideoView) findViewById(R.id.player);
        /*使视频适应屏幕宽度*/
        ViewGroup.LayoutParams layoutParams = mPlayer.getLayoutParams();
        // Forces the player to the full screen width and height taken from DipUtil.
        layoutParams.width = DipUtil.getScreenWidth();
        layoutParams.height = DipUtil.getScreenHeight();
        mPlayer.setLayoutParams(layoutParams);
        mPlayer.setOnCompletionListener(this);

        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mIvSwitchCamera = findViewById(R.id.iv_camera);
        mIvSwitchCamera.setOnClickListener(this);
        mLLcontrolPanel = findViewById(R.id.ll_control_panel);
        mIbSave = findViewById(R.id.ib_save);
        mIbSave.setOnClickListener(this);
        mIbUpload = findViewById(R.id.ib_upload);
        mIbUpload.setOnClickListener(this);
        mIbShare = findViewById(R.id.ib_share);
        mIbShare.setOnClickListener(this);
        mEtSongName = (EditText) findViewById(R.id.et_song_name);
        // Caps the typed clip name at 12 characters; save() and upload() read it from here.
        mEtSongName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        mLlUpLoadStatus = findViewById(R.id.ll_upload_status);
        mPbUploading = (CircleProgressView) findViewById(R.id.pb_uploading);
        mIvUploadFinish = findViewById(R.id.iv_uploading_finish);
        mTvUploadStatus = (TextView) findViewById(R.id.tv_upload_status);
        mIvCircleRed = findViewById(R.id.iv_circle_red);

        mIvHengPingPromote = (ImageView) findViewById(R.id.iv_hengping);
        // Fades the hint from fully opaque to transparent over 2 s; setFillAfter keeps it
        // invisible once the fade ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(2 * 1000);
        alphaAnimation.setInterpolator(new DecelerateInterpolator(1f));
        alphaAnimation.setFillAfter(true);
        mIvHengPingPromote.setAnimation(alphaAnimation);
        alphaAnimation.start();

        // Placement runs in a pre-draw listener so layout params exist; the listener removes
        // itself first so it fires only once.
        mIvCircleRed.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mIvCircleRed.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = mIvCircleRed.getLayoutParams();
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) lp;
                int leftMargin = DipUtil.getIntDip(40);
                int topMargin = DipUtil.getIntDip(40);

                int r = DipUtil.getIntDip(40);
                int marginFix = DipUtil.getIntDip(5);
                double ft = r;
                // The divisor is long division: (21000 - 1000) / 1000 = 20, so v = 2πr/20 is the
                // ring's arc length per second.
                double v = 2 * ft * Math.PI / ((mMaxDuration - 1 * 1000) / 1000);
                double s = (double) v * (double) mMinDuration / 1000;
                int degree;
                // Worked value: s = v * 3000 / 1000 = 0.3πr, so degree = 180 * 0.3πr / (πr) = 54
                // whatever the radius, and the marker sits 54° round the ring.
                degree = (int) (180 * s / (Math.PI * ft));
                /**
                 * v = l/t
                 * s = v*t
                 */
                Log.e(TAG, "onPreDraw: degree" + degree + " v:" + v + "  s:" + s + "   ft:" + r);

                // Point on a circle of radius r measured clockwise from the top: x grows by
                // r·sin(54°) ≈ 0.81r and y drops by r·cos(54°) ≈ 0.59r; with r = 40 dip this gives
                // about 67 and 21.5 dip before the 5-dip offset fix.
                int left = (leftMargin - marginFix) + (int) (Math.sin(Math.toRadians(degree)) * ft);
                int right = topMargin + marginFix - (int) (ft * Math.cos(Math.toRadians(degree)));
                lp2.leftMargin = left;
                lp2.topMargin = right;

                Log.e(TAG, "onPreDraw: left margin:" + left + "   right margin:" + right);
                mIvCircleRed.setLayoutParams(lp2);
                // Returning false cancels this one draw pass; the new margins take effect on the
                // next layout.
                return false;
            }
        });
        mBtRecord.setOnTouchListener(touchListener);
    }

    /**
     * Ends a recording from either a button release or the timer hitting the max. It pauses the
     * timer first and then decides from mCurrentDuration whether to keep the clip.
     */
    private void stopRecord() {
        Log.e(SightActivity.TAG, "stopRecord: ");
        hideShootTime();
        mRecordUtil.stopRecord();
        mPause = true;
        // Wakes the timer thread from its 100 ms sleep; the InterruptedException is caught inside
        // run() and the loop goes on.
        mTimer.interrupt();
        // Clips of 3000 ms or less are thrown away and the ring and camera-switch button are
        // reset, so the user stays in recording mode.
        if (mCurrentDuration < 3 * 1000) {
            Log.e(SightActivity.TAG, "stopRecord: < 3000");
            mRecordUtil.dropRecord();
            mIvSwitchCamera.setVisibility(View.VISIBLE);
            mCurrentDuration = 0;
            mPb.setProgerss(0);
        } else {
            Log.e(SightActivity.TAG, "stopRecord: > 3000");
            // A kept clip freezes the preview and offers the keep/drop choice; mCurState changes
            // so back will ask before dropping.
            mCameraPreview.stopPreview();
            mCurState = STATE.CHOOSESAVEORDROP;
            showConfirm();
        }
    }

    private void showConfirm() {
        hideRecordButton();
        setConfirmView(View.VISIBLE);
    }

    private void hideRecordButton() {
        mBtRecord.setVisibility(View.INVISIBLE);
        mIvCircleRed.setVisibility(View.INVISIBLE);
        mPb.setVisibility(View.INVISIBLE);
    }

    private void showRecordButton() {
        mBtRecord.setVisibility(View.VISIBLE);
        mIvCircleRed.setVisibility(View.VISIBLE);
        mPb.setVisibility(View.VISIBLE);
        mPb.setProgerss(0);
        mIvSwitchCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the typed name into the model and the database only when it is non-empty, copies the
     * video file into the system album under the model's song name, then closes with SUCCESS.
     */
    private void save() {
        String songName = mEtSongName.getText().toString();
        VideoCopysModel videoCopysModel = mRecordUtil.getVideoCopysModel();
        if (!TextUtils.isEmpty(songName)) {
            videoCopysModel.setSongName(songName);
            AbsDbHelper.saveOrUpdateDBModel(videoCopysModel, false);
        }
        FileUtil.saveVideoToSystemAlbum(new File(videoCopysModel.getVideoPath()), videoCopysModel.getSongName(), false);
        ToastUtil.showOkToast("保存成功");
        setResult(SUCCESS);
        finish();
    }

    /**
     * Uploads the recorded clip. A non-empty typed name is first stored as the model's title.
     * WSUploadSightController then reports through the listener, and each success path creates the
     * server sight record with CreateSightTask.
     */
    private void upload() {
        String songName = mEtSongName.getText().toString();
        VideoCopysModel videoCopysModel = null;
        if (!TextUtils.isEmpty(songName)) {
            videoCopysModel = mRecordUtil.getVideoCopysModel();
            if (videoCopysModel != null) {
                videoCopysModel.setTitle(songName);
                AbsDbHelper.saveOrUpdateDBModel(videoCopysModel, false);
            }
        }

        WSUploadSightController wsUploadSightController = new WSUploadSightController(this);
        wsUploadSightController.setUploadListener(new WSUploadSightController.onGetUploadUrlListener() {
            @Override
            public void onGetToken(TokenModel tokenModel, String msg) {
                Log.e(SightActivity.TAG, "onGetToken: " + msg);
                // Token status 2 skips the file transfer and creates the sight record at once,
                // passing the token's requestId and "1" as the final argument.
                if (tokenModel.status == 2) {
                    final VideoCopysModel videoCopysModel = mRecordUtil.getVideoCopysModel();

                    String songName = mEtSongName.getText().toString();
                    if (!TextUtils.isEmpty(songName)) {
                        videoCopysModel.setTitle(songName);
                        AbsDbHelper.saveOrUpdateDBModel(videoCopysModel, false);
                    }
                    // Before building the request, the typed name, if any, is stored as the title
                    // again, since the model is fetched afresh inside this callback.
                    CreateSightTask.CreateSightRequest createSightRequest = new CreateSightTask.CreateSightRequest(videoCopysModel.getUid(), videoCopysModel.getSongName(), "" + videoCopysModel.getVideoTime(),
                            videoCopysModel.getPath(), videoCopysModel.getServerCover(), tokenModel.requestId, "1");
                    CreateSightTask createSightTask = new CreateSightTask(getActivity(), createSightRequest, new OnTaskCompleteListener<CreateSightTask.SightInfoBean>() {
                        @Override
                        public void onTaskComplete(CreateSightTask.SightInfoBean sightInfoBean) {
                            videoCopysModel.setSongId(sightInfoBean.uid);
                            videoCopysModel.setUpload(true);
                            AbsDbHelper.saveOrUpdateDBModel(videoCopysModel, false);
                            if (mShareAfterUpload) {
                                share();
                                mShareAfterUpload = false;
                            }
                        }

                        @Override
                        public void onTaskCancel() {
                            mShareAfterUpload = false;
                        }

                        @Override
                        public void onTaskFailed(String message, int errorCode) {
                            mShareAfterUpload = false;
                            showFailDialog();
                        }

                        @Override
                        public void onTaskLoadMoreComplete(CreateSightTask.SightInfoBean sightInfoBean) {

                        }
                    });
                    createSightTask.start();
                    // This toast shows right after the task starts, before onTaskComplete reports
                    // a result.
                    ToastUtil.showOkToast("上传成功");
                } else if (tokenModel.status == 1) {
                    mLlUpLoadStatus.setAlpha(1);
                    mLlUpLoadStatus.setVisibility(View.VISIBLE);
                    mPbUploading.setVisibility(View.VISIBLE);
                    mIvUploadFinish.setVisibility(View.INVISIBLE);

                    mPbUploading.setProgerss(0);
                    mTvUploadStatus.setText("准备上传");
                }
            }

            @Override
            public void onGetTokenFail(String msg) {
                Log.e(SightActivity.TAG, "onGetTokenFail: " + msg);
                // Clears the uploading flag so the share button works again, then offers a retry.
                isUploading = false;
                showFailDialog();
            }

            @Override
            public void onStartUpload(String msg) {
                Log.e(SightActivity.TAG, "onStartUpload: " + msg);
                isUploading = true;
                mTvUploadStatus.setText("正在上传");
            }

            @Override
            public void onUploadFail(String error) {
                isUploading = false;
                Log.e(SightActivity.TAG, "onUploadFail: " + error);
                mLlUpLoadStatus.setVisibility(View.GONE);
                showFailDialog();
            }

            @Override
            public void onUploading(int progress, String upKey) {
                Log.e(SightActivity.TAG, "onUploading: " + progress);
                // Progress goes straight into the upload ring with no scaling.
                mPbUploading.setProgerss(progress);
            }

            @Override
            public void onUploadFinish(String url, String hashKey, String requestId, String fileResult) {
                isUploading = false;
                Log.e(SightActivity.TAG, "onUploadFinish: " + url + "  " + hashKey + "  " + requestId + "   " + fileResult);
                final VideoCopysModel videoCopysModel = mRecordUtil.getVideoCopysModel();
                CreateSightTask.CreateSightRequest createSightRequest = new CreateSightTask.CreateSightRequest(videoCopysModel.getUid(), videoCopysModel.getSongName(), "" + videoCopysModel.getVideoTime(),
                        videoCopysModel.getPath(), videoCopysModel.getServerCover(), requestId, "0");
                CreateSightTask createSightTask = new CreateSightTask(getActivity(), createSightRequest, new OnTaskCompleteListener<CreateSightTask.SightInfoBean>() {
                    @Override
                    public void onTaskComplete(CreateSightTask.SightInfoBean sightInfoBean) {
                        ToastUtil.showOkToast("上传成功");
                        // On success the server uid is stored as the song id, which shareInternal
                        // later puts in the share link, and the model is marked uploaded so
                        // share() goes straight to the share panel.
                        videoCopysModel.setSongId(sightInfoBean.uid);
                        videoCopysModel.setUpload(true);
                        AbsDbHelper.saveOrUpdateDBModel(videoCopysModel, false);
                        if (mShareAfterUpload) {
                            share();
                            mShareAfterUpload = false;
                        }
                    }

                    @Override
                    public void onTaskCancel() {
                        mShareAfterUpload = false;
                    }

                    @Override
                    public void onTaskFailed(String message, int errorCode) {
                        mShareAfterUpload = false;
                        showFailDialog();
                    }

                    @Override
                    public void onTaskLoadMoreComplete(CreateSightTask.SightInfoBean sightInfoBean) {

                    }
                });
                createSightTask.start();

                mPbUploading.setVisibility(View.GONE);
                mIvUploadFinish.setVisibility(View.VISIBLE);
                mTvUploadStatus.setText("上传成功");

                // The status panel fades from 1 to 0.1 over one second and is then set GONE in
                // onAnimationEnd; upload() sets its alpha back to 1 when it shows the panel again.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.1f);
                alphaAnimation.setDuration(1 * 1000);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLlUpLoadStatus.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mLlUpLoadStatus.startAnimation(alphaAnimation);
            }

            @Override
            public void onUploadRepeat(String msg) {
                Log.e(SightActivity.TAG, "onUploadRepeat: " + msg);
            }
        });
        // Uses the model fetched above when a name was typed, or otherwise fetches it now.
        wsUploadSightController.uploadFile(videoCopysModel == null ? mRecordUtil.getVideoCopysModel() : videoCopysModel);
    }

    /**
     * Shares only an uploaded clip. Otherwise it asks first, and the positive answer routes
     * through onClickListener to upload and then share. A null model does nothing.
     */
    private void share() {
        VideoCopysModel videoCopysModel = mRecordUtil.getVideoCopysModel();
        if (videoCopysModel != null) {
            if (videoCopysModel.isUpload()) {
                shareInternal();
            } else {
                Util.createAlertDialog(this, "该作品未上传，是否上传后再分享？", true, "提示", onClickListener, "上传", "取消", false, true).show();
            }
        }
    }

    /**
     * Shared failure dialog for token, transfer and sight-creation errors; retry restarts the
     * whole upload() flow.
     */
    private void showFailDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("上传/分享失败");
        alertDialog.setMessage("网络异常无法建立连接\n请稍后重试");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upload();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                intentToBackAccordingSTATUS();
                break;
            case R.id.iv_drop_video:
                // The state goes back to RECORDING before dropVideo so back will finish the screen
                // again.
                mCurState = STATE.RECORDING;
                dropVideo();
                break;
            case R.id.iv_do_not_drop_video:
                doNotDropThisVideo();
                break;
            case R.id.iv_play_button:
                startPlayVideo();
                break;
            case R.id.iv_camera:
                switchCamera();
                break;
            case R.id.ib_save:
                save();
                break;
            case R.id.ib_upload:
                upload();
                break;
            case R.id.ib_share:
                // Sharing is blocked while a transfer is in progress, because share() would see
                // the clip as not yet uploaded and offer a second upload.
                if (isUploading) {
                    ToastUtil.showErrorToast(getResources().getString(R.string.wait_upload));
                } else {
                    share();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeping the clip switches to PLAYING and swaps the preview for the player.
     */
    private void doNotDropThisVideo() {
        mCurState = STATE.PLAYING;
        showPlayer();
    }

    /**
     * Deletes the recorded clip and restarts the camera preview for a new take.
     */
    private void dropVideo() {
        mRecordUtil.dropRecord();
        mCameraPreview.startPreview();
        setConfirmView(View.INVISIBLE);
        showRecordButton();
        // showRecordButton makes the red marker visible, so it is hidden again here; startRecord
        // shows it during the next take.
        mIvCircleRed.setVisibility(View.INVISIBLE);
    }

    /**
     * Back handling by state. In CHOOSESAVEORDROP a confirm dialog either drops the clip and
     * cancels or keeps it and plays it. In RECORDING it cancels at once. In PLAYING it restores
     * the camera view and controls and returns to RECORDING without deleting the clip.
     */
    private void intentToBackAccordingSTATUS() {
        InputMethodUtil.hideInputMethod();
        if (mCurState == STATE.CHOOSESAVEORDROP) {
            Util.showDialog("确定放弃这段视频吗", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mRecordUtil.dropRecord();
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        doNotDropThisVideo();
                    }
                }
            }, getActivity()).show();
        } else if (mCurState == STATE.RECORDING) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (mCurState == STATE.PLAYING) {
            showRecordButton();
            mCameraPreview.setVisibility(View.VISIBLE);
            mPlayer.setVisibility(View.GONE);
            mLLcontrolPanel.setVisibility(View.INVISIBLE);
            mIvSwitchCamera.setVisibility(View.VISIBLE);
            mIvPlayButton.setVisibility(View.INVISIBLE);
            mLlUpLoadStatus.setVisibility(View.INVISIBLE);
            mCurState = STATE.RECORDING;
        }
    }

    @Override
    public void onBackPressed() {
        intentToBackAccordingSTATUS();
    }

    /**
     * Tears down the current camera and recorder and builds new ones for the other lens. The order
     * matters because the camera must be released before another instance is opened.
     */
    private void switchCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (mRecordUtil != null) {
            mRecordUtil.release();
            mRecordUtil = null;
        }
        flPreview.removeAllViews();
        if (Util.checkCameraHardware(getActivity())) {
            // Toggles between the two lenses; mCurCam takes the facing value of the lens just
            // opened, 1 for front and 0 for back.
            if (mCurCam == 0) {
                mCamera = Util.getCameraInstance(Camera.CameraInfo.CAMERA_FACING_FRONT);
                mCurCam = 1;
            } else {
                mCamera = Util.getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
                mCurCam = 0;
            }
            // The new preview fills and centres in the container, and a fresh MediaRecorder and
            // RecordUtil are bound to the new camera.
            mCameraPreview = new CameraPreview(this, mCamera, mCurCam);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            flPreview.addView(mCameraPreview, layoutParams);
            mMediaRecorder = new MediaRecorder();
            mRecordUtil = new RecordUtil(mCamera, mMediaRecorder, mCameraPreview, mCurCam);
        }
    }

    /**
     * Hides the play overlay and starts the video path set in showPlayer; onCompletion shows the
     * overlay again.
     */
    private void startPlayVideo() {
        mIvPlayButton.setVisibility(View.GONE);
        mPlayer.start();
    }

    /**
     * Loads the saved clip into the player only if its file exists. It shows the save/upload/share
     * panel and hides the camera preview and the keep/drop buttons.
     */
    private void showPlayer() {
        File file = new File(mRecordUtil.getSavePath());
        if (file.exists()) {
            mLLcontrolPanel.setVisibility(View.VISIBLE);
            mCameraPreview.setVisibility(View.GONE);
            mPlayer.setVideoPath(mRecordUtil.getSavePath());
            // Seeking to 100 ms gives the player a frame to show before play is pressed; onResume
            // does the same.
            mPlayer.seekTo(100);
            mPlayer.setVisibility(View.VISIBLE);
            mIvPlayButton.setVisibility(View.VISIBLE);
            setConfirmView(View.INVISIBLE);
        } else {
            Log.e(TAG, "showPlayer: ---> file not exist!!! ");
            FileUtil.deleteFile(file);
        }
    }

    private void setConfirmView(int visible) {
        mIvDropVideo.setVisibility(visible);
        mIvDoNotDropVideo.setVisibility(visible);
    }

    /**
     * Shows the timer widgets and starts the clock before starting the recorder. The touch handler
     * pauses the clock again if the recorder reports failure.
     */
    private boolean startRecord() {
        showTimeAndDonNotFree();
        mStart = System.currentTimeMillis();
        mPause = false;
        return mRecordUtil.startRecord();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The floating-window setting is made before super.onCreate, and all sound is muted for
        // the screen's lifetime; onDestroy unmutes.
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        Util.setMuteAll(this, true);
        setContentView(R.layout.activity_sight);
        findViews();

        // The timer thread starts paused and only measures time once startRecord clears mPause.
        mTimer.start();
        if (Util.checkCameraHardware(getActivity())) {
            // mCurCam starts at 0, the same value as CameraInfo.CAMERA_FACING_BACK, which
            // switchCamera uses for the back lens.
            mCamera = Util.getCameraInstance(mCurCam);
            if (mCamera == null) {
                // A null camera leaves the preview and recorder uncreated, and the user is shown a
                // dialog that forces the screen to exit.
                Util.showForceExitDialog("无法获得摄像头权限，拍摄功能不可使用", this);
            } else {
                mCameraPreview = new CameraPreview(this, mCamera, 0);
                flPreview.addView(mCameraPreview);
                mMediaRecorder = new MediaRecorder();
                mRecordUtil = new RecordUtil(mCamera, mMediaRecorder, mCameraPreview, mCurCam);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Util.setMuteAll(this, false);
        // Setting mStop and then interrupting ends the timer loop even while it sleeps; the camera
        // and recorder are released and nulled afterwards.
        mStop = true;
        mTimer.interrupt();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (mRecordUtil != null) {
            mRecordUtil.release();
            mRecordUtil = null;
        }
        super.onDestroy();
    }

    private void hideDoNotFree() {
        mIvDoNotFree.setVisibility(View.INVISIBLE);
    }

    private void hideShootTime() {
        mIvCircleRed.setVisibility(View.INVISIBLE);
        mIvDoNotFree.setVisibility(View.INVISIBLE);
        mTvTime.setVisibility(View.INVISIBLE);
    }

    private void showTimeAndDonNotFree() {
        mIvCircleRed.setVisibility(View.VISIBLE);
        mIvDoNotFree.setVisibility(View.VISIBLE);
        mTvTime.setVisibility(View.VISIBLE);
    }

    /**
     * Press-and-hold recording. Down starts a take and hides camera switching, and up stops it.
     * Returning false leaves the event unconsumed so the button's own touch handling still runs.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.e(TAG, "onTouch: ACTION_DOWN");
                // Reset before each attempt so a release after a failed start only hides the timer
                // widgets and does not call stopRecord.
                mIsStartRecordSuccess = false;
                ACTION_DOWN = true;
                mIvSwitchCamera.setVisibility(View.INVISIBLE);
                mIsStartRecordSuccess = startRecord();
                if (!mIsStartRecordSuccess) {
                    mPause = true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.e(TAG, "onTouch: ACTION_UP");
                if (ACTION_DOWN) {
                    // After a real press-release pair the button is disabled for 1500 ms, so a new
                    // take cannot start straight away.
                    mBtRecord.setEnabled(false);
                    mBtRecord.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBtRecord != null) {
                                mBtRecord.setEnabled(true);
                            }
                        }
                    }, 1 * 1500);
                }
                ACTION_DOWN = false;
                if (mIsStartRecordSuccess) {
                    stopRecord();
                } else {
                    hideShootTime();
                }
            }
            return false;
        }
    };
    private boolean mIsStartRecordSuccess;
    /**
     * Runs on the main thread for each timer tick. It mirrors elapsed ms into the ring and whole
     * seconds into the label, for example 3450 ms shows as "3s".
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            mPb.setProgerss((int) mCurrentDuration);
            int realTime = (int) (mCurrentDuration / 1000);
            mTvTime.setText(realTime + "s");
            // Past 3000 ms the clip will be kept, so the hint asking the user not to release is
            // hidden.
            if (mCurrentDuration > 3 * 1000) {
                hideDoNotFree();
            }
            // At more than 21000 ms the take ends on its own, just as if the button had been
            // released.
            if (mCurrentDuration > mMaxDuration) {
                stopRecord();
            }
        }
    };

    @Override
    public void run() {
        while (!mStop) {
            long now = System.currentTimeMillis();
            if (!mPause) {
                mCurrentDuration = now - mStart;
                MainHandlerUtil.post(mProgressRunnable);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mIvPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Screen modes used by back handling and the keep/drop buttons.
     */
    private enum STATE {
        RECORDING, CHOOSESAVEORDROP, PLAYING
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to the screen, a loaded clip is moved to 100 ms so a frame shows, and the play
        // overlay appears if it is not already playing.
        if (mPlayer != null && mPlayer.canSeekForward()) {
            mPlayer.seekTo(100);
            if (!mPlayer.isPlaying()) {
                mIvPlayButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds and shows the share panel for an uploaded clip, creating the popup lazily on first
     * use.
     */
    private void shareInternal() {
        if (sharePopupWindow == null) {
            sharePopupWindow = new SharePopupWindow(this, SharePopupWindow.ShareType.photoAlbum);
        }
        VideoCopysModel videoCopysModel = mRecordUtil.getVideoCopysModel();

        UMImage image;
        // A non-empty local cover makes the share image the server cover URL; otherwise the
        // bundled default icon is used.
        if (!TextUtils.isEmpty(videoCopysModel.cover)) {
            image = new UMImage(this, videoCopysModel.serverCover);
        } else {
            image = new UMImage(this, R.drawable.icon_share_default);
        }

        // Falls back to the logged-in user's nickname so the title never reads "name-null".
        if (TextUtils.isEmpty(videoCopysModel.nickName)) {
            videoCopysModel.nickName = Constants.getUser().nickName;
        }

        String title = videoCopysModel.getSongName() + "-" + videoCopysModel.nickName;

        // The link is the composition share URL plus the server song id and a fixed tableType=2
        // parameter; the title is "songName-nickName" plus a fixed tagline.
        sharePopupWindow.showShareView(Constants.shareCompositionUrl + videoCopysModel.getSongId() + "&tableType=2", title + " - 虫虫娱乐，最好的家庭娱乐APP", image, title, "虫虫娱乐，最好的家庭娱乐APP");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to UMShareAPI so the share library receives results
        // from the share targets opened by SharePopupWindow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}

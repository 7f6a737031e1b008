/*
 * Shows a list of recorded videos of one category fetched from the connected box, with a bottom
 * bar for the video the box is currently playing back. init requests the list using the category
 * from the arguments, and on success asks for the current playback. fetchCurPlayingVideo fills the
 * bar, stores mCurPlayingVideo and tells the adapter whether playback is on. A local broadcast
 * receiver, registered in onStart and unregistered in onStop, reacts to playback, record-change,
 * disconnect and receive events from the box. A disconnect starts a 15-second timer thread that
 * shows a forced-exit dialog unless a later receive event interrupts it first.
 */
package com.calsavex.funmily.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.dbhelper.SongsCacheDbHelper;
import com.calsavex.funmily.adapter.SongsOperatingAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.SongCommandBodyForOperate;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.box.GetVideoListTask2;
import com.calsavex.funmily.task.box.SongCommandTask;
import com.calsavex.funmily.task.songHandler.GetCurrentVideoTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshListView;
import com.obtazo.library.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 作品中心 TYPE分类
 */

public class SongsOperatingCenterFragment extends AbsFragment implements View.OnClickListener {

    /**
     * Argument key for the integer category passed to the adapter and to the list request; init
     * reads it with getInt, so a missing key yields 0.
     */
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String TAG = "songoperating";
    private ReFreshListView mListView = null;
    private SongsOperatingAdapter mAdapter = null;

    private RoundImageView ivBottomIcon;
    private TextView tvBottomName;
    private TextView tvBottomStatus;
    private TextView btBottomClose;

    private View viewPlaying;
    /**
     * Video the box is playing back, set by fetchCurPlayingVideo and cleared when a close command
     * succeeds; closePlayingInternal serializes it into the close command body.
     */
    private VideoCopysModel mCurPlayingVideo = null;
    /**
     * List height while the playing bar is shown; 0 means not yet measured, and once computed it
     * is reused on every later show.
     */
    int mListViewShortHeight = 0;

    /**
     * Pending disconnect timer; while non-null, further disconnect broadcasts start no second
     * timer, and the thread resets it to null when it ends or is interrupted.
     */
    private Thread mCurrentThread;

    @Override
    protected int getViewId() {
        return R.layout.fragment_songs_operating_center;
    }

    /**
     * Set when the forced-exit dialog is shown; from then on every disconnect broadcast is
     * ignored.
     */
    private boolean mMustExit = false;

    @Override
    protected void init() {
        int type = getArguments().getInt(PARAM_TYPE);
        Log.e(TAG, "init:  type-------------->" + type);
        mListView = (ReFreshListView) findViewById(R.id.lv);
        mListView.setAdapter(mAdapter = new SongsOperatingAdapter(getActivity(), type));
        // Inflated with the list as parent only for layout params and not attached (false);
        // setEmptyView shows it when the adapter has no rows.
        View emptyView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_operation_no_connect, mListView, false);
        mListView.setEmptyView(emptyView);

        ivBottomIcon = (RoundImageView) findViewById(R.id.iv_bottom_icon);
        ivBottomIcon.setImageResource(R.drawable.sycn_song_head);

        ViewGroup.LayoutParams lp = ivBottomIcon.getLayoutParams();
        // Width is derived from the height at 16:9, e.g. a height of 90 px gives 90 * 16 / 9 = 160
        // px.
        lp.width = (int) (lp.height * 16d / 9);
        ivBottomIcon.setRoundWidth(DipUtil.getIntDip(5));
        ivBottomIcon.setRoundHeight(DipUtil.getIntDip(5));

        tvBottomName = (TextView) findViewById(R.id.tv_bottom_name);
        tvBottomStatus = (TextView) findViewById(R.id.tv_bottom_status);
        btBottomClose = (TextView) findViewById(R.id.bt_bottom_close);
        btBottomClose.setOnClickListener(this);
        viewPlaying = findViewById(R.id.view_playing);

        // Without a known box no request is made, so the list stays empty and shows the empty
        // view.
        UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
        if (deviceInfo != null) {
            String boxAddress = deviceInfo.getAddress();
            String boxDeviceId = deviceInfo.deviceId;
            // The request carries the box device id and the category as a string; the task also
            // gets the list view itself.
            GetVideoListTask2 getVideoListTask = new GetVideoListTask2(mListView, new GetVideoListTask2.GetVideoListRequest2(boxDeviceId, type + ""), new OnTaskCompleteListener<ArrayList<VideoCopysModel>>() {
                @Override
                public void onTaskComplete(ArrayList<VideoCopysModel> result) {
                    // The current playback is queried only after the list loaded and while the
                    // activity is alive, so the bar and the adapter's playback flag match the new
                    // list.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        fetchCurPlayingVideo();
                    }
                }

                @Override
                public void onTaskFailed(String errMsg, int errCode) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mAdapter.clear();
                        // A failure empties the list; the error text is toasted unless it is empty
                        // or contains the 400 network error marker.
                        if (!TextUtils.isEmpty(errMsg) && !errMsg.contains("网络异常:400")) {
                            ToastUtil.showOkToast(errMsg);
                        }
                    }
                }

                @Override
                public void onTaskLoadMoreComplete(ArrayList<VideoCopysModel> result) {

                }

                @Override
                public void onTaskCancel() {

                }
            });
            // The box address must be set before start so the request goes to that box.
            getVideoListTask.boxIp = boxAddress;
            getVideoListTask.start();
        }
    }

    /**
     * Showing the bar shortens the list by 80 dp so the bar does not overlap it; hiding restores
     * MATCH_PARENT and makes the bar INVISIBLE, which keeps its space in the layout.
     */
    private void showPlayingBar(boolean show) {
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        if (show) {
            viewPlaying.setVisibility(View.VISIBLE);
            if (mListViewShortHeight == 0) {
                // Computed only once from the current height; since params are shortened only
                // after this value exists, it is taken before any shrink, e.g. 1000 px minus 80 dp
                // at 3x density (240 px) gives 760 px.
                mListViewShortHeight = mListView.getHeight() - DipUtil.getIntDip(80);
            }
            // With no rows the list keeps its current height.
            if (mListView.getAdapter().getCount() != 0) {
                params.height = mListViewShortHeight;
            }
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPlaying.setVisibility(View.INVISIBLE);
        }
        // Fields of the existing LayoutParams were changed in place, so requestLayout is needed
        // for the new height to take effect.
        mListView.invalidate();
        mListView.requestLayout();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Each action added here is handled by a branch of playBackReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_ON");
        filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_OFF");
        filter.addAction("com.calsavex.funmily.ACTION_ON_RECORD_CHANGE");
        filter.addAction("com.calsavex.funmily.ACTION_ON_DISCONNECT");
        filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND");
        filter.addAction("com.calsavex.funmily.ACTION_ON_RECEIVE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playBackReceiver, filter);
        // Refetched on every start because broadcasts sent while stopped were missed with the
        // receiver unregistered.
        fetchCurPlayingVideo();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_bottom_close:
                closeCurPlayingVideo();
                break;
        }
    }

    /**
     * Only the positive button sends the close command; the negative button just dismisses the
     * dialog.
     */
    private void closeCurPlayingVideo() {
        Util.createAlertDialog(getActivity(), "确定关闭当前回放的作品吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        closePlayingInternal();
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        }, "确定", "取消").show();
    }

    /**
     * Builds a close command from the signed-in user's uid, head image path and nickname, the box
     * device id, and a Gson body of type RECORDED_VIDEO_CLOSE wrapping mCurPlayingVideo.
     */
    private void closePlayingInternal() {
        User user = Constants.getUser();
        SongCommandTask.SongCommandRequest songCommandRequest = new SongCommandTask.SongCommandRequest();
        songCommandRequest.playerId = user.uid;
        songCommandRequest.deviceId = Constants.getDeviceInfo().deviceId;
        songCommandRequest.headPath = user.headImgPath;
        songCommandRequest.nickName = user.nickName;
        songCommandRequest.body = new Gson().toJson(new SongCommandBodyForOperate(SongCommandBodyForOperateType.RECORDED_VIDEO_CLOSE, mCurPlayingVideo));
        SongCommandTask songCommandTask = new SongCommandTask(getActivity(), songCommandRequest, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean result) {
                // Playback state is cleared only when the box reports true; a false result or a
                // failure leaves the bar shown.
                if (result) {
                    mCurPlayingVideo = null;
                    showPlayingBar(false);
                    mAdapter.setIsPlayingBack(false);
                }
            }

            @Override
            public void onTaskFailed(String errMsg, int errCode) {

            }

            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        // The task's url is prefixed with the box address before start.
        songCommandTask.url = Constants.getDeviceInfo().getAddress() + songCommandTask.url;
        songCommandTask.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a result Intent nothing is updated.
        if (data == null) return;
        Log.e(TAG, "onActivityResult: ");
        // Request 10002 returns a new cover path and a video uid; only the first list item with
        // that uid gets the new cover and screenshot, is cached, and the list is redrawn.
        if (requestCode == 10002) {
            String filePath = data.getStringExtra("filePath");
            String uid = data.getStringExtra("UID");
            Log.e(TAG, "onActivityResult: filePath:" + filePath);
            List<VideoCopysModel> list = mAdapter.getList();
            for (VideoCopysModel copyModel : list) {
                if (copyModel.uid.equals(uid)) {
                    copyModel.setCover(filePath);
                    copyModel.setVideoScreenShot(filePath);

                    // Storing local_cover_path in the cache lets fetchCurPlayingVideo restore this
                    // cover for the playing video later.
                    SongImgCacheEntity toSave = new SongImgCacheEntity(copyModel);
                    toSave.local_cover_path = filePath;
                    AbsDbHelper.saveOrUpdateDBModel(toSave, false);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playBackReceiver);
        super.onStop();
    }

    private void changeCurPlayingLayoutBySourceType(int sourceType) {
        Log.e(TAG, "changeCurPlayingLayoutBySourceType: --> " + sourceType);
        if (ivBottomIcon != null && ivBottomIcon.getDrawable() != null) {
            return;
        }
    }


    /**
     * A non-empty song name in the result means the box is playing back. Cached entries of the
     * same source type are searched by uid to overlay a revised title and a local cover, then the
     * bar image is chosen and the bar and adapter flag are switched on; an empty name hides the
     * bar and switches the flag off.
     */
    private void fetchCurPlayingVideo() {
        GetCurrentVideoTask getCurrentVideoTask = new GetCurrentVideoTask(getActivity(), new GetCurrentVideoTask.GetCurrentVideoRequest(), new OnTaskCompleteListener<VideoCopysModel>() {

            @Override
            public void onTaskComplete(final VideoCopysModel result) {
                if (!TextUtils.isEmpty(result.getSongName())) {
                    //刷新image
                    SongsCacheDbHelper songsCacheDbHelper = new SongsCacheDbHelper();
                    List<SongImgCacheEntity> songImageList = songsCacheDbHelper.queryBySourcetype(result.getSourceType());
                    // The helper is closed right after the query; only the returned list is used
                    // afterwards.
                    songsCacheDbHelper.close();
                    String localCoverPath = null;
                    if (songImageList != null && songImageList.size() > 0) {
                        for (SongImgCacheEntity temp : songImageList) {
                            // The first cache entry with the same uid wins; the loop stops there.
                            if (temp.uid.equals(result.uid)) {
                                if (!TextUtils.isEmpty(temp.revised_name)) {
                                    result.title = temp.revised_name;
                                }
                                if (!TextUtils.isEmpty(temp.local_cover_path)) {
                                    result.setCover(temp.local_cover_path);
                                    result.setVideoScreenShot(temp.local_cover_path);
                                    localCoverPath = temp.local_cover_path;
                                }
                                break;
                            }
                        }
                    }

                    tvBottomStatus.setText("" + result.getSongName());
                    // Upload status 2 with a cover uses the cover. Otherwise the screenshot is
                    // used; a screenshot that neither starts with http nor is the locally cached
                    // cover is a box-relative path and gets the box address prefixed.
                    if (result.getUploadStatus() == 2 && !TextUtils.isEmpty(result.cover)) {
                        AsyncImageManager.downloadAsync(ivBottomIcon, result.cover);
                    } else if (!TextUtils.isEmpty(result.getVideoScreenShot())) {
                        if (result.getVideoScreenShot().toLowerCase().startsWith("http") || result.getVideoScreenShot().equals(localCoverPath)) {
                            AsyncImageManager.downloadAsync(ivBottomIcon, result.getVideoScreenShot());
                        } else {
                            AsyncImageManager.downloadAsync(ivBottomIcon, Util.appendBoxAddress(result.getVideoScreenShot()));
                        }
                    } else {
                        // Neither a usable cover nor a screenshot: the placeholder drawable is
                        // shown.
                        AsyncImageManager.downloadAsync(ivBottomIcon, null, R.drawable.sycn_song_head);
                    }
                    // Stored before the bar is shown so that closing from the bar sends this
                    // video.
                    mCurPlayingVideo = result;
                    showPlayingBar(true);

                    changeCurPlayingLayoutBySourceType(mCurPlayingVideo.getSourceType());
                    mAdapter.setIsPlayingBack(true);
                } else {
                    showPlayingBar(false);
                    mAdapter.setIsPlayingBack(false);
                }
            }

            @Override
            public void onTaskLoadMoreComplete(VideoCopysModel result) {

            }

            @Override
            public void onTaskFailed(String msg, int errCode) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        getCurrentVideoTask.start();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the list as the refresh view of the hosting activity, which is cast to
        // BaseActivity.
        if (getActivity() != null && mListView != null)
            ((BaseActivity) getActivity()).setRefreshView(mListView);
    }


    private BroadcastReceiver playBackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_ON")) {
                    fetchCurPlayingVideo();
                } else if (intent.getAction().equals("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_OFF")) {
                    closePlayingInternal();
                } else if (intent.getAction().equals("com.calsavex.funmily.ACTION_ON_RECORD_CHANGE")) {
                    // A recording change reloads the list through its own refresh.
                    mListView.refresh();
                } else if (intent.getAction().equals("com.calsavex.funmily.ACTION_ON_DISCONNECT")) {
                    Log.e(TAG, "onReceive: BoxConnActions.ACTION_ON_DISCONNECT");

                    // Once the forced-exit dialog has been shown, no new timer is started.
                    if (mMustExit) return;

                    if (mCurrentThread != null) {
                        Log.e(TAG, "onReceive: mCurrentThread != null");
                        return;
                    } else {
                        Log.e(TAG, "onReceive: mCurrentThread is null");

                        Log.e(TAG, "onReceive:Before Create Timer Thread:::" + Thread.currentThread());

                        // Wait 15s for the box to reconnect before forcing the user out
                        mCurrentThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e(TAG, "onReceive:AFTER Create Timer Thread --- " + Thread.currentThread());

                                    // The 15-second wait runs on the background thread;
                                    // interrupt() from a receive broadcast ends it early with
                                    // InterruptedException.
                                    Thread.sleep(15 * 1000);

                                    // The dialog is posted to the main thread, and the activity is
                                    // checked there because it may have finished during the wait.
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                Log.e(TAG, "run: show dialog" + Thread.currentThread());

                                                mMustExit = true;
                                                Util.showForceExitDialog("盒子与手机断开连接，请确保手机与盒子在同一局域网内", getActivity());
                                            }
                                        }
                                    });

                                    // Cleared after posting so that a later disconnect can start a
                                    // new timer.
                                    mCurrentThread = null;
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "run: " + e.toString() + Thread.currentThread());
                                    mCurrentThread = null;
                                }

                            }
                        });
                        Log.e(TAG, "run: Thread instance created !!!");
                        mCurrentThread.start();
                    }
                } else if (intent.getAction().equals("com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND")) {
                    closePlayingInternal();
                } else if (intent.getAction().equals("com.calsavex.funmily.ACTION_ON_RECEIVE")) {
                    Log.e(TAG, "onReceive: BoxConnActions.ACTION_ON_RECEIVE");
                    // Any data received from the box cancels a pending forced exit by interrupting
                    // the sleeping timer thread.
                    if (mCurrentThread != null)
                        mCurrentThread.interrupt();
                }
            }
        }
    };

}

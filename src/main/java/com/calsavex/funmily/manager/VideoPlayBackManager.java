/*
 * Keeps a process-wide flag that tells whether the box is currently playing a video. start() asks
 * the box once for its current video, registers a local broadcast receiver for playback on and off
 * actions, and subscribes to box-list changes. After that, the flag is set by the query result and
 * by each broadcast. It is queried again whenever the connected box changes to a non-null one.
 * stop() removes the receiver and the subscription, and isVideoPlayBack() reads the flag.
 */
package com.calsavex.funmily.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.songHandler.GetCurrentVideoTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.List;

public class VideoPlayBackManager implements RemoteContorlHelper.OnBoxListChangeListener {
    /**
     * Eager singleton, created when the class loads; the private constructor stops other
     * instances.
     */
    private static VideoPlayBackManager videoPlayBackManager = new VideoPlayBackManager();
    /**
     * Starts false and stays false until a query result or a playback broadcast arrives.
     */
    private boolean isVideoPlayBack;
    /**
     * Kept so stop() can unregister the same receiver instance that start() registered.
     */
    private VideoPlayBackReceiver mReceiver;

    public static VideoPlayBackManager getInstance() {
        return videoPlayBackManager;
    }


    private VideoPlayBackManager() {
    }

    /**
     * Each call registers a new receiver and overwrites mReceiver, so call start once before each
     * stop.
     */
    public void start() {
        startGetPlayBackTask();
        mReceiver = new VideoPlayBackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_OFF");
        filter.addAction("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_ON");
        LocalBroadcastManager.getInstance(MApplication.getInstance()).registerReceiver(mReceiver, filter);
        RemoteContorlHelper.getInstance().addOnBoxListChangeListener(this);
    }


    private void startGetPlayBackTask() {
        GetCurrentVideoTask.GetCurrentVideoRequest request = new GetCurrentVideoTask.GetCurrentVideoRequest();
        GetCurrentVideoTask task = new GetCurrentVideoTask(MApplication.getInstance(), request, new OnTaskCompleteListener<VideoCopysModel>() {
            @Override
            public void onTaskComplete(VideoCopysModel result) {
                // Playback counts as on when the current song name is non-empty; a null or "" name
                // sets it off.
                isVideoPlayBack = !TextUtils.isEmpty(result.getSongName());
            }

            @Override
            public void onTaskLoadMoreComplete(VideoCopysModel result) {

            }

            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskFailed(String errorStr, int errorCode) {

            }
        });
        task.start();
    }

    private class VideoPlayBackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only these two actions change the flag; any other action leaves it unchanged.
            if (action.equals("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_ON")) {
                isVideoPlayBack = true;
            } else if (action.equals("com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_OFF")) {
                isVideoPlayBack = false;
            }
        }
    }

    public void stop() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(MApplication.getInstance()).unregisterReceiver(mReceiver);
        }
        // The listener is removed even if start() never ran.
        RemoteContorlHelper.getInstance().removeListener(this);
    }

    @Override
    public void onCurConnectedBoxChanged(UdpReceiveModel curConnectedModel) {
        // A null model means no box is connected; the flag is then left as it was instead of being
        // re-queried.
        if (curConnectedModel != null) {
            startGetPlayBackTask();
        }
    }

    @Override
    public void onBoxListChanged(List<UdpReceiveModel> boxList) {

    }

    public boolean isVideoPlayBack() {
        return isVideoPlayBack;
    }
}

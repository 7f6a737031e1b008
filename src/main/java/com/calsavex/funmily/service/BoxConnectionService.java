/*
 * Runs as a started Android service that owns one socket connection to the box and turns each
 * socket callback into a local broadcast, using an action from BoxConnActions. A start intent
 * carrying "ip" and "port" replaces the current connection and then asks the box over the network
 * whether its live stream is open. That query and the socket's live callbacks both send the live
 * open and closed actions. localBroadcastManager is created in onCreate, which runs before
 * onStartCommand can create the socket that fires callbacks. onDestroy stops the socket.
 */
package com.calsavex.funmily.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.BoxLiveInfo;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.live.GetBoxLiveTask;
import com.calsavex.funmily.util.SocketUtil;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.PreferencesUtil;

public class BoxConnectionService extends Service {

    private static final String TAG = BoxConnectionService.class.getSimpleName();

    /**
     * Holds the current connection; it is null until the first start intent with an address, and
     * null again after onDestroy.
     */
    private SocketUtil sockUtil = null;

    /**
     * Broadcasts sent through this manager reach only receivers registered with it inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Calls setStop on the previous connection before replacing it. The single listener field is
     * attached to each new connection, so receivers see the same actions whichever connection is
     * current.
     */
    private void setScoket(String ip, int port) {

        if (sockUtil != null) {
            sockUtil.setStop();
        }

        LogUtil.e(TAG, "connect to socket");

        sockUtil = new SocketUtil(ip, port);
        sockUtil.setSocketListener(listener);
    }

    /**
     * Each callback logs, then sends one broadcast with its action. Payloads travel as extras:
     * "vol" as an int, and "content" and "name" as Strings.
     */
    SocketUtil.SocketListener listener = new SocketUtil.SocketListener() {

        @Override
        public void onVolumeChange(int volume) {
            Log.e(TAG, "onVolumeChange: ");
            Intent intent = new Intent();
            intent.putExtra("vol", volume);
            intent.setAction(BoxConnActions.ACTION_ON_VOLUME_CHANGE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onSongResume() {
            Log.e(TAG, "onSongResume: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_SONG_RESUME);
            localBroadcastManager.sendBroadcast(intent);

        }

        @Override
        public void onSongRestart() {
            Log.e(TAG, "onSongRestart: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_SONG_RESTART);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onSongPause() {
            Log.e(TAG, "onSongPause: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_SONG_PAUSE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onSongChange() {
            Log.e(TAG, "onSongChange: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_SONG_CHANGE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onReceive(String content) {
            Log.e(TAG, "onReceive()=>" + content);
            Intent intent = new Intent();
            intent.putExtra("content", content);
            intent.setAction(BoxConnActions.ACTION_ON_RECEIVE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onDisconnect() {
            Log.e(TAG, "onDisconnect: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_DISCONNECT);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onCameraOpen() {
            Log.e(TAG, "onCameraOpen: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_CAMERA_OPEN);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onCameraClose() {
            Log.e(TAG, "onCameraClose: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_CAMERA_CLOSE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onBoxOnline() {
            Log.e(TAG, "onBoxOnline: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_ONLINE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onBoxOffline() {
            Log.e(TAG, "onBoxOffline: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_OFFLINE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onSongOri() {
            Log.e(TAG, "onSongOri: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_SONG_ORIGINAL);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onSongAcc() {
            Log.e(TAG, "onSongAcc: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_SONG_ACC);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onBoxNameChange(String Name) {
            Log.e(TAG, "onBoxNameChange: ");
            // The name is stored under "deviceName" before the broadcast, so a receiver that reads
            // the preference when this action arrives sees the new value.
            PreferencesUtil.writeString("deviceName", Name);
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_NAME_CHANGE);
            intent.putExtra("name", Name);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onPlayBackOpen() {
            Log.e(TAG, "onPlayBackOpen: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_PLAYBACK_ON);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onPlayBackClose() {
            Log.e(TAG, "onPlayBackClose: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_PLAYBACK_OFF);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onRecordChange() {
            Log.e(TAG, "onRecordChange: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_ON_RECORD_CHANGE);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onBoxAppBackGround() {
            Log.e(TAG, "onBoxAppBackGround: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_APP_BACKGROUND);
            localBroadcastManager.sendBroadcast(intent);
            // Also sends ACTION_ON_BOX_LIVE_CLOSED through onLiveClosed. Receivers listening for
            // both actions therefore get two broadcasts for one background event.
            onLiveClosed();
        }

        @Override
        public void onBoxAppForeground() {

            Log.e(TAG, "onBoxAppForeground: ");
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_APP_Foreground);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onLiveOpened() {
            Log.e(TAG, "onLiveOpend");
            // Starts a live-info query before broadcasting. If that query's result differs from
            // isOpen, its callback sends ACTION_ON_BOX_LIVE_OPEN as well, so receivers may get
            // this action more than once for one opening.
            getBoxLiveInfo();
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_LIVE_OPEN);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onLiveClosed() {
            Log.e(TAG, "onLiveClosed");
            // Sends the action without changing isOpen, which only the getBoxLiveInfo callback
            // updates.
            Intent intent = new Intent();
            intent.setAction(BoxConnActions.ACTION_ON_BOX_LIVE_CLOSED);
            localBroadcastManager.sendBroadcast(intent);
        }

    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts the service after the START_STICKY
        // default returned by super; in that case no connection is rebuilt.
        if (intent != null) {
            // Both extras must be present. An intent that lacks either one leaves the current
            // connection untouched and skips the live query.
            if (intent.hasExtra("ip") && intent.hasExtra("port")) {
                String ip = intent.getStringExtra("ip");
                // The default 9938 is used only when a "port" extra exists but does not hold an
                // int.
                int port = intent.getIntExtra("port", 9938);

                setScoket(ip, port);

                // Refreshes the live state for the box just connected.
                getBoxLiveInfo();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds the last live state reported by getBoxLiveInfo and starts as false. Each result is
     * compared with it, so only changes are broadcast.
     */
    private boolean isOpen;

    /**
     * Queries the box's live-stream state through GetBoxLiveTask for the device returned by
     * Constants.getDeviceInfo. With no device the method returns before building any request, and
     * nothing is broadcast.
     */
    public void getBoxLiveInfo() {

        UdpReceiveModel dev = Constants.getDeviceInfo();
        if (dev == null) {
            return;
        }

        // The returned address is used as a prefix for the task's own url.
        String boxUrl = BoxIpController.getBoxRequestUrl(dev.deviceId);
        GetBoxLiveTask.GetBoxLiveRequest request = new GetBoxLiveTask.GetBoxLiveRequest(dev.deviceId);

        GetBoxLiveTask task = new GetBoxLiveTask(this, request, new OnTaskCompleteListener<BoxLiveInfo>() {
            @Override
            public void onTaskComplete(BoxLiveInfo result) {
                // A null result is dropped and leaves isOpen unchanged.
                if (result != null && localBroadcastManager != null) {
                    // only broadcast when the live state actually changes
                    if (isOpen == result.isOpen) {
                        return;
                    }
                    // Example: with isOpen false at start, a first result reporting closed sends
                    // nothing, while a first result reporting open sends ACTION_ON_BOX_LIVE_OPEN.
                    // A later closed result then sends ACTION_ON_BOX_LIVE_CLOSED.
                    if (result.isOpen) {
                        // The cover URL is stored before broadcasting, so a receiver can read
                        // Constants.rtmpShareCoverUrl as soon as the open action arrives.
                        Constants.rtmpShareCoverUrl = result.liveCover;
                        Intent intent = new Intent(BoxConnActions.ACTION_ON_BOX_LIVE_OPEN);
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent(BoxConnActions.ACTION_ON_BOX_LIVE_CLOSED);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    // isOpen is updated only after the broadcast, and only on a change; equal
                    // results return earlier.
                    isOpen = result.isOpen;
                }
            }

            @Override
            public void onTaskLoadMoreComplete(BoxLiveInfo result) {

            }

            // Failures send nothing and keep isOpen, so the next successful result is still
            // compared against the last known state.
            @Override
            public void onTaskFailed(String message, int code) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        // When the controller returns null or an empty string, task.url keeps its own value;
        // otherwise the box address is placed in front of it.
        if (!TextUtils.isEmpty(boxUrl)) {
            task.url = boxUrl + task.url;
        }
        task.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The socket is stopped and the reference dropped, so no connection outlives the service.
        if (sockUtil != null) {
            sockUtil.setStop();
            sockUtil = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service; binding to it yields no
        // IBinder.
        return null;
    }

}

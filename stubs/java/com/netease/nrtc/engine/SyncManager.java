// Stand-in for NetEase NRTC's peer status sync (SDK internals): plain, sends and handles nothing.
package com.netease.nrtc.engine;

import java.util.List;

public final class SyncManager {
    public enum SyncType { SYNC_MODE, SYNC_VIDEO_CAMERA, SYNC_AUDIO_MUTE, SYNC_RECORD, SYNC_ALL_STATUS, REQ_VIDEO_KEY_FRAME }

    public interface SyncCallback {
        void onMuteStatusChange(long uid, boolean mute);

        void onCameraStatusChange(long uid, boolean cameraOff);

        void onRtcModeChange(long uid, int mode);

        void onRecordStatusChange(long uid, boolean recording);

        void onRequestKeyFrame(long uid);
    }

    public static final class SyncStatus {
        public SyncStatus(boolean audioMuted, boolean videoSending, int rtcMode, boolean recording) {
        }
    }

    public SyncManager(SyncCallback callback) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void sync(SyncType type, SyncStatus status, List<Long> userIds) {
    }

    public void removeUser(long uid) {
    }

    public void handleCommand(String command, long uid) {
    }
}

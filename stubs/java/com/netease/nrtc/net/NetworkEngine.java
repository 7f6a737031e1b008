// Stand-in for NetEase NRTC's network engine (SDK internals): plain, connects nowhere.
package com.netease.nrtc.net;

import java.util.concurrent.atomic.AtomicInteger;

public final class NetworkEngine {
    public interface NetCallback {
        void onConnectedServer(auth_result auth);

        void onCallEstablished(rtc_parameter param);

        void onP2PState(int state);

        void onUserJoin(long uid, user_info info);

        void onUserLeave(long uid, int reason);

        void onReceiveVideo(byte[] data, long uid, int timestamp, int length);

        void onReceiveAudio(byte[] data, long uid, int timestamp, int length);

        void onReceiveNotify(byte[] data, long uid);

        void onDisconnectServer();

        void onSelfLeave();

        void onPeerDisconnected();

        void onNetChange(long uid, int quality);

        int onVoiceBitrate(int rate);

        int onVideoBitrate(int rate);

        int onVoicePacketSize(int maxGapSize);

        void onPeerNetTypeChange(int netType);

        void onProtocolIncompatible(int code);

        void onStartLiveResult(int code);

        void onStopLiveResult(int code);
    }

    public final AtomicInteger state = new AtomicInteger(0);

    public NetworkEngine(NetCallback callback) {
    }

    public static boolean startLive(String url) {
        return false;
    }

    public static boolean stopLive() {
        return false;
    }

    public boolean init() {
        return true;
    }

    public boolean join(net_config config) {
        return false;
    }

    public boolean reconnect() {
        return false;
    }

    public long[] leave(int freeze, int gap, int out) {
        return null;
    }

    public boolean hasLeft() {
        return true;
    }

    public void setVoipMode(int mode) {
    }
}

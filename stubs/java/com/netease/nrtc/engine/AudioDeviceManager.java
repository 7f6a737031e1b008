// Stand-in for NetEase NRTC's audio route manager (SDK internals): plain, routes nothing.
package com.netease.nrtc.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioDeviceManager {
    public enum AudioRoute { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH_HEADSET }

    public interface AudioRouteListener {
        void onAudioRouteChanged();
    }

    public static final class ModeConfig {
        public int audioMode = AudioManager.MODE_IN_COMMUNICATION;
    }

    public final Context context;
    public final AudioManager audioManager;
    public final ModeConfig modeConfig = new ModeConfig();
    public final AtomicBoolean defaultRouteSet = new AtomicBoolean(false);
    public AudioRoute currentRoute = AudioRoute.EARPIECE;
    public AudioRoute defaultRoute;
    public boolean proximityEnabled;
    public boolean initialized;
    public BroadcastReceiver wiredHeadsetReceiver;
    public BroadcastReceiver bluetoothReceiver;
    public boolean wiredHeadsetRegistered;
    public boolean bluetoothRegistered;

    public AudioDeviceManager(Context context, AudioRouteListener listener) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static String modeToString(int mode) {
        return String.valueOf(mode);
    }

    public void setSpeakerphoneOn(boolean on) {
    }

    public void setMicrophoneMute(boolean mute) {
    }

    public void updateAudioDevice(int reason, boolean force) {
    }

    public void release() {
    }
}

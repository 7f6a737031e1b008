// Stand-in for NetEase NRTC's voice engine (SDK internals): plain, captures and plays nothing.
package com.netease.nrtc.voice;

import android.content.Context;

import com.netease.nrtc.engine.DeviceEventListener;
import com.netease.nrtc.rec.RecordSink;
import com.netease.nrtc.voice.audio.VoiceChannelConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class VoiceEngine implements RecordSink {
    public static final class AudioCapture {
        public void start(int sampleRate, int frameSize) {
        }
    }

    public final class Sender {
        public final AtomicBoolean running = new AtomicBoolean(false);
        public final AtomicInteger sequence = new AtomicInteger(-1);
        public final AudioCapture capture = new AudioCapture();

        public void stop() {
            running.set(false);
        }
    }

    public final Context context;
    public final VoiceEngineNative nativeEngine = new VoiceEngineNative();
    public final AtomicBoolean frameFilter = new AtomicBoolean(false);
    public VoiceChannelConfig channelConfig;
    public Sender sender;

    public VoiceEngine(Context context, VoiceListener listener, DeviceEventListener deviceListener) {
        this.context = context;
    }

    @Override
    public void attachSession(long recEngine) {
    }

    public void createChannel(long uid) {
    }

    public void deleteChannel(long uid) {
    }

    public void startReceive(long uid) {
    }

    public void stopReceive(long uid) {
    }

    public void stopPlayout(long uid) {
    }

    public void setMute(boolean mute) {
    }
}

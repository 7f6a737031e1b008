/*
 * Fronts the video pipeline: one local capture-and-send stream plus remote channels keyed by uid,
 * all given the EGL context created in the constructor. Calls that take a uid go to the local
 * stream when it equals localUid and otherwise to the matching channel, and are silently skipped
 * if no channel exists. The channel map in VideoChannelManager sits behind a read-write lock:
 * adding and deleting take the write lock, per-channel updates take the read lock, so updates
 * never run while the map changes. As a RecordSink it hands the recording engine's native session
 * handle to the local stream.
 */
package com.netease.nrtc.video2.engine;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.DeviceEventListener;
import com.netease.nrtc.rec.RecordSink;
import com.netease.nrtc.video2.VideoChannelManager;
import com.netease.nrtc.video2.channel.VideoChannel;
import com.netease.nrtc.video2.channel.VideoEngineCore;
import com.netease.nrtc.video2.channel.VideoEngineCoreImpl;
import com.netease.nrtc.video2.channel.VideoSessionImpl;
import com.netease.nrtc.video2.gl.EglBase;

import java.util.Iterator;

public final class VideoEngine implements RecordSink {

    public VideoEngineCore localStream = null;
    public VideoChannelManager sessions = null;
    public EglBase renderContext;
    /**
     * Not assigned in this class, so it stays 0 until written from outside; the uid-based send,
     * level and mode calls compare against it.
     */
    public long localUid;

    public VideoEngine(Context context, DeviceEventListener deviceEventListener, VideoConfig videoConfig) {
        this.renderContext = EglBase.create();
        // The local stream and the channel manager both receive the EGL context of renderContext.
        EglBase.Context c = this.renderContext.getEglBaseContext();
        this.localStream = new VideoEngineCoreImpl(context, c, deviceEventListener, videoConfig);
        this.sessions = new VideoChannelManager(context, this.renderContext.getEglBaseContext(), videoConfig);
        Trace.info("VideoEngine2_J", "video engine 2 create");
    }

    @Override
    public final void attachSession(long j) {
        // Only the local stream gets the session; remote channels are not attached.
        // RecordEngine.stop passes 0 here to detach.
        this.localStream.attachSession(j);
    }

    public final void unmuteLocal() {
        this.localStream.setCaptureEnabled(true);
    }


    public final void muteLocal() {
        this.localStream.setCaptureEnabled(false);
    }

    public final void addChannel(long j, int i) {
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.writeLock().lock();
            // A uid that is already present is left untouched, so adding it twice keeps the first
            // channel and its settings.
            if (!videoChannelManager.channels.containsKey(j)) {
                VideoChannel videoSessionImpl = new VideoSessionImpl(videoChannelManager.context, videoChannelManager.eglContext, videoChannelManager.eventSink, videoChannelManager.config, j, i);
                videoChannelManager.channels.put(j, videoSessionImpl);
                // New channels adopt the profile and mirror stored in the manager, so a channel
                // added after setVideoProfile or setVideoMirror still matches the others.
                videoSessionImpl.setVideoProfile(videoChannelManager.videoProfile.get());
                videoSessionImpl.setMirror(videoChannelManager.videoMirror.get());
            }
        } finally {
            videoChannelManager.lock.writeLock().unlock();
        }
    }

    public final void deleteChannel(long j) {
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.writeLock().lock();
            // The channel leaves the map under the write lock before release, so no read-locked
            // call can reach it while it is being released; an unknown uid does nothing.
            VideoChannel remove = videoChannelManager.channels.remove(Long.valueOf(j));
            if (remove != null) {
                remove.release();
            }
        } finally {
            videoChannelManager.lock.writeLock().unlock();
        }
    }

    public final void setSessionLevel(long j, int i) {
        // A uid equal to localUid goes only to the local stream; the channel map is not consulted.
        if (j == this.localUid) {
            this.localStream.setLevel(i);
            return;
        }
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            VideoChannel videoChannel = videoChannelManager.channels.get(j);
            if (videoChannel != null) {
                videoChannel.setLevel(i);
            }
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void setSessionMode(long j, int i) {
        if (j == this.localUid) {
            this.localStream.setMode(i);
            return;
        }
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            VideoChannel videoChannel = videoChannelManager.channels.get(j);
            if (videoChannel != null) {
                videoChannel.setMode(i);
            }
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void setVideoProfile(int i) {
        // The local stream is updated outside the manager lock.
        this.localStream.setVideoProfile(i);
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            Iterator<VideoChannel> it = videoChannelManager.channels.values().iterator();
            while (it.hasNext()) {
                it.next().setVideoProfile(i);
            }
            // Because addChannel takes the write lock, a channel it creates either exists before
            // this loop and is updated here, or is created afterwards and reads this stored value.
            videoChannelManager.videoProfile.set(i);
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void setVideoMirror(boolean z) {
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            Iterator<VideoChannel> it = videoChannelManager.channels.values().iterator();
            while (it.hasNext()) {
                it.next().setMirror(z);
            }
            videoChannelManager.videoMirror.set(z);
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void setRotation(int i) {
        this.localStream.setRotation(i);
    }

    public final void setLocalMirror(boolean z) {
        this.localStream.setMirror(z);
    }

    public final void setPreviewEnabled(boolean z) {
        // Enabling refreshes only the local preview; disabling refreshes the preview of each
        // remote channel instead.
        if (z) {
            this.localStream.refreshPreview();
            return;
        }
        VideoChannelManager channelManager = this.sessions;
        try {
            channelManager.lock.readLock().lock();
            for (VideoChannel videoChannel : channelManager.channels.values()) {
                videoChannel.refreshPreview();
            }
        } finally {
            channelManager.lock.readLock().unlock();
        }
    }

    public final void startChannel(long j) {
        if (j == this.localUid) {
            this.localStream.setSendEnabled(true);
            return;
        }
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            VideoChannel videoChannel = videoChannelManager.channels.get(j);
            if (videoChannel != null) {
                videoChannel.setSendEnabled(true);
            }
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void disableSessionSend(long j) {
        if (j == this.localUid) {
            this.localStream.setSendEnabled(false);
            return;
        }
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            VideoChannel videoChannel = videoChannelManager.channels.get(j);
            if (videoChannel != null) {
                videoChannel.setSendEnabled(false);
            }
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void startReceive(long j) {
        // Receiving applies to remote channels only; unlike the send calls, a uid equal to
        // localUid is looked up in the map like any other.
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            VideoChannel videoChannel = videoChannelManager.channels.get(j);
            if (videoChannel != null) {
                videoChannel.setReceiveEnabled(true);
            }
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    public final void stopReceive(long j) {
        VideoChannelManager videoChannelManager = this.sessions;
        try {
            videoChannelManager.lock.readLock().lock();
            VideoChannel videoChannel = videoChannelManager.channels.get(j);
            if (videoChannel != null) {
                videoChannel.setReceiveEnabled(false);
            }
        } finally {
            videoChannelManager.lock.readLock().unlock();
        }
    }

    /**
     * Plain delegations: codec restart, cropping and frame rate go to the local stream; the rest
     * go to the channel manager.
     */
    public final void restartCodec(boolean z) { this.localStream.restartCodec(z); }
    public final void setCropBeforeSend(boolean z) { this.localStream.setCropBeforeSend(z); }
    public final void setFrameRate(int i) { this.localStream.setFrameRate(i); }
    public final void setRotateBeforeRender(boolean z) { this.sessions.setRotateBeforeRender(z); }
    public final void setProtocolVersion(long j, int i) { this.sessions.setProtocolVersion(j, i); }
    public final void setCodec(long j, int i) { this.sessions.setCodec(j, i); }
    public final void stopRendering(long j) { this.sessions.stopRendering(j); }
}

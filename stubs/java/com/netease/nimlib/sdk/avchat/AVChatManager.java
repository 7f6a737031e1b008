// Stand-in for NetEase AVChat SDK's AVChatManager (video call engine, not served): rooms and joins answer, no media flows.
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoRender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AVChatManager {

	private static final AVChatManager instance = new AVChatManager();

	// Channels live on the call server: created by createRoom, then joined by name.
	private static final Set<String> channels = new HashSet<>();

	private final List<AVChatStateObserver> observers = new ArrayList<>();
	private String joined;

	public static AVChatManager getInstance() {
		return instance;
	}

	/** NIMClient.init: a new app process has no observers and is in no call. */
	public void onSdkInit() {
		observers.clear();
		joined = null;
	}

	public void createRoom(final String roomName, String extraMessage, final AVChatCallback<AVChatChannelInfo> callback) {
		if (!loggedIn(callback)) {
			return;
		}
		synchronized (channels) {
			channels.add(roomName);
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(new AVChatChannelInfo());
			}
		});
	}

	/** Joins a created channel: the callback, then onJoinedChannel(200) and onCallEstablished to the observers. */
	public void joinRoom(final String roomName, AVChatType type, AVChatOptionalConfig config, final AVChatCallback<AVChatData> callback) {
		if (!loggedIn(callback)) {
			return;
		}
		final boolean exists;
		synchronized (channels) {
			exists = channels.contains(roomName);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (!exists) {
					callback.onFailed(404);
					return;
				}
				joined = roomName;
				callback.onSuccess(new AVChatData());
				for (AVChatStateObserver observer : new ArrayList<>(observers)) {
					observer.onJoinedChannel(200, null, null);
					observer.onCallEstablished();
				}
			}
		});
	}

	public void leaveRoom(final AVChatCallback<Void> callback) {
		final boolean wasIn = joined != null;
		joined = null;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(null);
				if (wasIn) {
					for (AVChatStateObserver observer : new ArrayList<>(observers)) {
						observer.onLeaveChannel();
					}
				}
			}
		});
	}

	/** Another account joins or leaves the channel this client is in (one app process is one client). */
	public void remoteUser(final String account, final boolean joins) {
		if (joined == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				for (AVChatStateObserver observer : new ArrayList<>(observers)) {
					if (joins) {
						observer.onUserJoined(account);
					} else {
						observer.onUserLeave(account, 0);
					}
				}
			}
		});
	}

	public void observeAVChatState(AVChatStateObserver observer, boolean register) {
		observers.remove(observer);
		if (register) {
			observers.add(observer);
		}
	}

	/**
	 * The parameters are dropped, unlike the SDK, which applies them to the call.
	 */
	public void setParameters(AVChatParameters parameters) {
	}

	/**
	 * Does nothing in this stub, unlike the SDK, which swaps between the front and back cameras.
	 */
	public void switchCamera() {
	}

	/**
	 * Does nothing in this stub, so no onStopLiveResult ever reaches the observers, unlike the
	 * SDK, which stops the live push and reports the result there.
	 */
	public void stopLive() {
	}

	/** A render can be set up only in a call; no video arrives, so it shows one plain colour per account. */
	public boolean setupVideoRender(String account, AVChatVideoRender render, boolean mirror, int scaleMode) {
		if (joined == null || account == null || render == null) {
			return false;
		}
		render.setBackgroundColor(0xFF303030 | (account.hashCode() * 0x9E3779B1 & 0x7F7F7F));
		return true;
	}

	private static boolean loggedIn(final AVChatCallback<?> callback) {
		if (NIMClient.getStatus() == StatusCode.LOGINED) {
			return true;
		}
		// no answer from the call server without a login
		post(new Runnable() {
			@Override
			public void run() {
				callback.onFailed(408);
			}
		});
		return false;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

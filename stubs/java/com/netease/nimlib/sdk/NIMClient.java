// Stand-in for NetEase IM SDK's NIMClient (messaging service, not served): login, online status and chat rooms, answered on the main thread.
package com.netease.nimlib.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NIMClient {

	/** Codes of the SDK: not logged in (no answer) and no such chat room. */
	private static final int CODE_TIMEOUT = 408;
	private static final int CODE_NOT_FOUND = 404;

	// Chat rooms are created on the messaging server (the app's backend asks for them): room id -> accounts inside.
	private static final Map<String, Set<String>> rooms = new HashMap<>();

	private static StatusCode status = StatusCode.UNLOGIN;
	private static String account;
	private static final List<Observer<StatusCode>> statusObservers = new ArrayList<>();

	private static final AuthService authService = new AuthService() {
		@Override
		public AbortableFuture<LoginInfo> login(final LoginInfo info) {
			setStatus(StatusCode.LOGINING);
			post(new Runnable() {
				@Override
				public void run() {
					// The token is never checked and every login succeeds, unlike the SDK, whose
					// server turns down a wrong token.
					account = info.getAccount();
					setStatus(StatusCode.LOGINED);
				}
			});
			return new Future<>(info, 200);
		}
	};

	private static final AuthServiceObserver authServiceObserver = new AuthServiceObserver() {
		@Override
		public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
			synchronized (statusObservers) {
				statusObservers.remove(observer);
				if (register) {
					statusObservers.add(observer);
				}
			}
		}
	};

	private static final ChatRoomService chatRoomService = new ChatRoomService() {
		@Override
		public AbortableFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data) {
			String roomId = data.getRoomId();
			if (status != StatusCode.LOGINED) {
				return new Future<>(null, CODE_TIMEOUT);
			}
			synchronized (rooms) {
				Set<String> inside = rooms.get(roomId);
				if (inside == null) {
					return new Future<>(null, CODE_NOT_FOUND);
				}
				inside.add(account);
				return new Future<>(new EnterChatRoomResultData(new ChatRoomInfo(roomId, inside.size())), 200);
			}
		}

		@Override
		public void exitChatRoom(String roomId) {
			synchronized (rooms) {
				Set<String> inside = rooms.get(roomId);
				if (inside != null) {
					inside.remove(account);
				}
			}
		}
	};

	/** A new app process: logged out, no observers, in no room or call; with login info it logs in by itself. */
	public static void init(Context context, LoginInfo info, SDKOptions options) {
		synchronized (statusObservers) {
			statusObservers.clear();
		}
		synchronized (rooms) {
			for (Set<String> inside : rooms.values()) {
				inside.clear();
			}
		}
		AVChatManager.getInstance().onSdkInit();
		status = StatusCode.UNLOGIN;
		account = null;
		if (info != null) {
			authService.login(info);
		}
	}

	/**
	 * Called by the backend stand-in when it creates a chat room (its msg/applyRoom reply carries the id):
	 * only registered rooms can be entered.
	 */
	public static void registerRoom(String roomId) {
		synchronized (rooms) {
			if (!rooms.containsKey(roomId)) {
				rooms.put(roomId, new HashSet<String>());
			}
		}
	}

	/** The account logs in on another device: the messaging server kicks this client out. */
	public static void loginElsewhere(String other) {
		if (status == StatusCode.LOGINED && other.equals(account)) {
			account = null;
			setStatus(StatusCode.KICK_BY_OTHER_CLIENT);
		}
	}

	public static StatusCode getStatus() {
		return status;
	}

	public static <T> T getService(Class<T> clazz) {
		if (clazz == AuthService.class) {
			return clazz.cast(authService);
		} else if (clazz == AuthServiceObserver.class) {
			return clazz.cast(authServiceObserver);
		} else if (clazz == ChatRoomService.class) {
			return clazz.cast(chatRoomService);
		}
		throw new IllegalArgumentException("no service " + clazz.getName());
	}

	private static void setStatus(StatusCode code) {
		status = code;
		List<Observer<StatusCode>> copy;
		synchronized (statusObservers) {
			copy = new ArrayList<>(statusObservers);
		}
		for (Observer<StatusCode> observer : copy) {
			observer.onEvent(code);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** An answer known at once, handed to the callback on the main thread unless aborted first. */
	private static final class Future<T> implements AbortableFuture<T> {

		private final T result;
		private final int code;
		private boolean aborted;

		Future(T result, int code) {
			this.result = result;
			this.code = code;
		}

		@Override
		public void setCallback(final RequestCallback<T> callback) {
			if (callback == null) {
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					if (aborted) {
						return;
					}
					if (code == 200) {
						callback.onSuccess(result);
					} else {
						callback.onFailed(code);
					}
				}
			});
		}

		@Override
		public boolean abort() {
			aborted = true;
			return true;
		}
	}
}

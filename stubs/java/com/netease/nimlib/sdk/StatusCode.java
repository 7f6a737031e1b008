// Stand-in for NetEase IM SDK's StatusCode (online status).
package com.netease.nimlib.sdk;

public enum StatusCode {
	UNLOGIN(1),
	NET_BROKEN(2),
	LOGINING(4),
	LOGINED(6),
	KICKOUT(7),
	KICK_BY_OTHER_CLIENT(8);

	private final int value;

	StatusCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

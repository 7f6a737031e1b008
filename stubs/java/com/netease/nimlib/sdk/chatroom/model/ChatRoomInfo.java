// Stand-in for NetEase IM SDK's ChatRoomInfo.
package com.netease.nimlib.sdk.chatroom.model;

public class ChatRoomInfo {

	private final String roomId;
	private final int onlineUserCount;

	public ChatRoomInfo(String roomId, int onlineUserCount) {
		this.roomId = roomId;
		this.onlineUserCount = onlineUserCount;
	}

	public String getRoomId() {
		return roomId;
	}

	public int getOnlineUserCount() {
		return onlineUserCount;
	}
}

// Stand-in for NetEase IM SDK's EnterChatRoomData.
package com.netease.nimlib.sdk.chatroom.model;

public class EnterChatRoomData {

	private final String roomId;

	public EnterChatRoomData(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomId() {
		return roomId;
	}
}

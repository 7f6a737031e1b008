// Stand-in for NetEase IM SDK's EnterChatRoomResultData.
package com.netease.nimlib.sdk.chatroom.model;

public class EnterChatRoomResultData {

	private final ChatRoomInfo roomInfo;

	public EnterChatRoomResultData(ChatRoomInfo roomInfo) {
		this.roomInfo = roomInfo;
	}

	public ChatRoomInfo getRoomInfo() {
		return roomInfo;
	}
}

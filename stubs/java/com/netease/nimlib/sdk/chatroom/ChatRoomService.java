// Stand-in for NetEase IM SDK's ChatRoomService.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

public interface ChatRoomService {

	AbortableFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data);

	void exitChatRoom(String roomId);
}

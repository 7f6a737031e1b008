// Stand-in for NetEase AVChat SDK's AVChatType.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
	VIDEO
}

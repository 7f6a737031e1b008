// Stand-in for NetEase AVChat SDK's AVChatData (no media: nothing to carry).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatData {
}

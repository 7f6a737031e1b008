// Stand-in for NetEase AVChat SDK's AVChatChannelInfo (no media: nothing to carry).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatChannelInfo {
}

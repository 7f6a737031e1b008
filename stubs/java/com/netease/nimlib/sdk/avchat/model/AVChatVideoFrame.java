// Stand-in for NetEase AVChat SDK's AVChatVideoFrame (no media: nothing to carry).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
}

// Stand-in for NetEase AVChat SDK's AVChatAudioFrame (no media: nothing to carry).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}

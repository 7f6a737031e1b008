// Stand-in for NetEase AVChat SDK's AVChatVideoRender: a surface that would show one user's video.
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.view.SurfaceView;

public class AVChatVideoRender extends SurfaceView {

	public AVChatVideoRender(Context context) {
		super(context);
	}
}

// Stand-in for NetEase AVChat SDK's AVChatOptionalConfig (no media: the settings are kept only).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatOptionalConfig {

	boolean audienceRole;
	boolean live;
	String liveUrl;
	int videoMaxBitrate;
	int videoQuality;

	public void enableAudienceRole(boolean enable) {
		audienceRole = enable;
	}

	public void enableLive(boolean enable) {
		live = enable;
	}

	public void setLiveUrl(String url) {
		liveUrl = url;
	}

	public void setVideoMaxBitrate(int bitrate) {
		videoMaxBitrate = bitrate;
	}

	public void setVideoQuality(int quality) {
		videoQuality = quality;
	}
}

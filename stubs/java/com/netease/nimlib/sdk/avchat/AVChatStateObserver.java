// Stand-in for NetEase AVChat SDK's AVChatStateObserver (call events).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

public interface AVChatStateObserver {

	void onDeviceEvent(int code, String desc);

	int onVideoFrameFilter(AVChatVideoFrame frame);

	int onAudioFrameFilter(AVChatAudioFrame frame);

	void onJoinedChannel(int code, String audioFile, String videoFile);

	void onLeaveChannel();

	void onUserJoined(String account);

	void onUserLeave(String account, int event);

	void onProtocolIncompatible(int status);

	void onDisconnectServer();

	void onNetworkQuality(String account, int quality);

	void onCallEstablished();

	void onFirstVideoFrameRendered(String account);

	void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

	void onVideoFpsReported(String account, int fps);

	void onLocalRecordEnd(String[] files, int event);

	void onAudioMixingEvent(int event);

	void onAudioOutputDeviceChanged(int device);

	void onStartLiveResult(int code);

	void onStopLiveResult(int code);

	void onTakeSnapshotResult(String account, boolean success, String file);

	void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

	void onFirstVideoFrameAvailable(String account);

	void onConnectionTypeChanged(int netType);
}

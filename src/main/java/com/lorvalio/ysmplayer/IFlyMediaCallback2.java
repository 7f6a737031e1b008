/*
 * Keeps the engine being ready apart from the start, stop and error of publishing.
 */
package com.lorvalio.ysmplayer;

/**
 * Status callbacks of the RTMP recorders built on AbsFlyRtmpRecorder.
 */
public interface IFlyMediaCallback2 {
	void engineReady();

	void publishStart();

	void publishStop();

	void publishError(int what, String extra);
}

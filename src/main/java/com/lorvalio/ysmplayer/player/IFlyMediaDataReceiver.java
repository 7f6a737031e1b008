/*
 * Each call passes one frame as three packed planes, with chroma at half width and height.
 */
package com.lorvalio.ysmplayer.player;

/**
 * Receives decoded I420 video frames of a player.
 */
public interface IFlyMediaDataReceiver {
	void onRecvVideoData(byte[] y, byte[] u, byte[] v, int width, int height);
}

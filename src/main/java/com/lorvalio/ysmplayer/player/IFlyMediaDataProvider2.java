/*
 * Fills a buffer the caller owns instead of allocating one, and reports how far in time the reads
 * have got.
 */
package com.lorvalio.ysmplayer.player;

/**
 * Source of PCM read into the caller's buffer: the count read, or -1 when none is ready.
 */
public interface IFlyMediaDataProvider2 {
	int getAudioData(byte[] buffer, int offset, int length);

	/** Position in milliseconds of the data read so far. */
	long getAudioTimestamp();
}

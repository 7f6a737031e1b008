/*
 * Owners implement all six methods; engineError carries the numeric code and the text of the
 * failure.
 */
package com.lorvalio.ysmplayer;

/**
 * Status callbacks of a player, recorder or mixer, called on the thread of its Handler.
 */
public interface IFlyMediaCallback {
	void engineStart();

	void engineStop();

	void enginePause();

	void engineResume();

	void engineFirstDataArrived();

	void engineError(int what, String extra);
}

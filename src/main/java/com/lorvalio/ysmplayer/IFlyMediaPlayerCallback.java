/*
 * One implementation can serve several sources at once, because every call names its source by
 * tag.
 */
package com.lorvalio.ysmplayer;

/**
 * Callbacks of a music source (such as FlyAudioFileDecoder), the tag tells the sources apart.
 */
public interface IFlyMediaPlayerCallback {
	void playerStart(int tag);

	void playerStop(int tag);

	void playerError(int tag, int what, String info);
}

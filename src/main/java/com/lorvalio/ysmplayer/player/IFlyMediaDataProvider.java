/*
 * Called repeatedly on the player's thread; a null return makes the caller wait and try again.
 */
package com.lorvalio.ysmplayer.player;

/**
 * Source of PCM that FlyAudioPlayer pulls from: returns up to size bytes, or null when none is ready.
 */
public interface IFlyMediaDataProvider {
	byte[] getAudioData(int size);
}

/*
 * Implementations must handle both overloads, since the caller decides which form a snapshot
 * takes; the RGBA buffer's size comes only through width and height.
 */
package com.lorvalio.ysmplayer;

import android.graphics.YuvImage;

import java.nio.ByteBuffer;

/**
 * Receives the image asked for by takeSnapshot, either as a YUV image (turned by rotationDegree to
 * be upright; cropRight and cropBottom are its last visible column and row) or as RGBA pixels.
 */
public interface IFlySnapshotListener {
	void onImageArrived(YuvImage image, int rotationDegree, int cropRight, int cropBottom);

	void onImageArrived(ByteBuffer image, int width, int height);
}

/*
 * Groups one I420 frame's three planes with their row strides, which VideoStreamsView uploads as
 * three one-byte textures and crops by stride.
 */
package com.lorvalio.ysmplayer.player;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holder of the I420 frame type the players hand to VideoStreamsView.
 */
public class VideoRenderer {

	/** One I420 frame: three planes (Y, U, V) with their row strides. */
	public static class I420Frame {
		public final int width;
		public final int height;
		/**
		 * Bytes per row for Y, U and V; rows wider than width are padding that the view crops.
		 */
		public final int[] yuvStrides;
		public final ByteBuffer[] yuvPlanes;

		public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
			this.width = width;
			this.height = height;
			this.yuvStrides = yuvStrides;
			this.yuvPlanes = yuvPlanes;
		}

		/** A black frame of this size (Y 0, U and V 128). */
		public static I420Frame createBlackImage(int width, int height) {
			byte[] y = new byte[width * height];
			// Chroma is a quarter of luma; 128 means no color difference, so Y at 0 gives black.
			byte[] uv = new byte[(width / 2) * (height / 2)];
			Arrays.fill(uv, (byte) 128);
			// U and V get separate arrays through the clone, so writing one plane cannot change
			// the other.
			return new I420Frame(width, height, new int[]{width, width / 2, width / 2},
					new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(uv), ByteBuffer.wrap(uv.clone())});
		}
	}
}

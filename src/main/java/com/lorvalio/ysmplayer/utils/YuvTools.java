/*
 * Converts RGBA bytes to I420 or NV12 in a single pass over the output pixels. Each output pixel
 * is mapped back to its source pixel through the mirror and the rotation. Y is written for every
 * pixel, while U and V come from the top-left pixel of each 2x2 block, not from an average. dst
 * must hold ow*oh*3/2 bytes.
 */
package com.lorvalio.ysmplayer.utils;

/**
 * RGBA to YUV 4:2:0 conversion (BT.601), with clockwise rotation by 0, 90, 180 or 270 degrees and
 * an optional horizontal mirror. Rotating by 90 or 270 swaps the output's width and height.
 */
public class YuvTools {

	/** Pixels as Bitmap ARGB_8888 holds them in memory (bytes R, G, B, A) to planar I420. */
	public static void ARGBtoYUVI420(byte[] argb, int width, int height, byte[] yuv) {
		convert(argb, width, height, yuv, 0, false, false);
	}

	public static void RBGAtoYUVI420withRotation(byte[] rgba, int width, int height, byte[] yuv, int rotation, boolean mirror) {
		convert(rgba, width, height, yuv, rotation, mirror, false);
	}

	public static void RBGAtoNV12withRotation(byte[] rgba, int width, int height, byte[] yuv, int rotation, boolean mirror) {
		convert(rgba, width, height, yuv, rotation, mirror, true);
	}

	private static void convert(byte[] rgba, int w, int h, byte[] dst, int rotation, boolean mirror, boolean nv12) {
		// Normalises any angle into 0..359: -90 becomes 270 and 450 becomes 90. Values other than
		// 90, 180 or 270 fall to the unrotated case.
		rotation = ((rotation % 360) + 360) % 360;
		int ow = (rotation % 180 == 0) ? w : h;
		int oh = (rotation % 180 == 0) ? h : w;
		int ySize = ow * oh;
		for (int y = 0; y < oh; y++) {
			for (int x = 0; x < ow; x++) {
				int mx = mirror ? ow - 1 - x : x;
				int sx, sy;
				switch (rotation) {
				// Mirroring is applied to the output x before rotating. For a 4x2 source at 90
				// degrees, output (0,0) reads source (0,1), its bottom-left pixel.
				case 90: sx = y; sy = h - 1 - mx; break;
				case 180: sx = w - 1 - mx; sy = h - 1 - y; break;
				case 270: sx = w - 1 - y; sy = mx; break;
				default: sx = mx; sy = y; break;
				}
				// Four bytes per source pixel; the alpha byte at p+3 is never read.
				int p = (sy * w + sx) * 4;
				int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
				// Studio-range luma: white (255,255,255) gives (56100+128)>>8 = 219, plus 16 =
				// 235.
				dst[y * ow + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// The x + 1 < ow test drops chroma for a final odd column.
				if ((x & 1) == 0 && (y & 1) == 0 && x + 1 < ow) {
					byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					if (nv12) {
						// NV12 has one interleaved UV plane after Y, with a row pitch of ow, so U
						// and V sit side by side at even x.
						int i = ySize + (y / 2) * ow + x;
						dst[i] = u;
						dst[i + 1] = v;
					} else {
						// I420 has a U plane of ySize/4 bytes and then a V plane, each with a row
						// pitch of ow/2.
						int i = (y / 2) * (ow / 2) + x / 2;
						dst[ySize + i] = u;
						dst[ySize + ySize / 4 + i] = v;
					}
				}
			}
		}
	}
}

package com.calsavex.funmily.util.zxing.camera;

/**
 * The scanner's camera helper; so far it turns preview frames into sources for the decoder.
 */
public final class CameraManager {
	private static CameraManager cameraManager;

	private CameraManager() {
	}

	public static synchronized CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	/**
	 * A luminance source over the whole frame; data is a YUV preview frame (its first width *
	 * height bytes are the luminance).
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		return new PlanarYUVLuminanceSource(data, width, height);
	}
}

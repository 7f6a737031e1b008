/*
 * Keeps one shared camera behind a lazily created instance. openDriver must run before
 * startPreview, and requestPreviewFrame acts only while the preview runs. Each request delivers a
 * single frame to a Handler, whose owner then crops it with buildLuminanceSource. closeDriver
 * stops the preview before releasing the camera, so the same instance can be opened again later.
 */
package com.calsavex.funmily.util.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera of the QR scanner: preview on a surface, frames on request, and the scan frame
 * (the middle of the frame) as a luminance source.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private Camera camera;
	/**
	 * Guards startPreview and stopPreview so each camera call is made only on a real change of
	 * state.
	 */
	private boolean previewing;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null on devices without a back-facing camera.
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			// Rotates only what is displayed for portrait use; the bytes handed to preview
			// callbacks keep the sensor orientation.
			camera.setDisplayOrientation(90);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Drops any pending one-shot callback so no frame is delivered after the preview
			// stops.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next preview frame goes to handler as message what (obj data, arg1 width, arg2 height) */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera c) {
					Camera.Size size = c.getParameters().getPreviewSize();
					if (handler != null && data != null) {
						handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
					}
				}
			});
		}
	}

	/** The middle of the (rotated) frame, 5/8 of its shorter side square */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// For a 1280x720 frame, side is 720*5/8 = 450, and the crop starts at ((1280-450)/2,
		// (720-450)/2) = (415, 135).
		int side = Math.min(width, height) * 5 / 8;
		return new PlanarYUVLuminanceSource(data, width, height, (width - side) / 2, (height - side) / 2, side, side);
	}
}

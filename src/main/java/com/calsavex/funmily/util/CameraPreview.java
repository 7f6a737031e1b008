/*
 * Configures a camera that is handed in already opened, then shows its preview on this surface.
 * setUpCamera runs in the constructor, before the holder callback is added, so the record and
 * preview sizes are set before surfaceCreated starts the preview. The preview size is chosen
 * nearest the record size, keeping the two close in shape.
 */
package com.calsavex.funmily.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Shows the preview of an opened camera and picks the size RecordUtil records at (mRecordSize,
 * the camera's video size nearest 640x480).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = CameraPreview.class.getSimpleName();
	private static final int RECORD_WIDTH = 640;
	private static final int RECORD_HEIGHT = 480;

	public Camera.Size mRecordSize;
	private Camera mCamera;
	private int mCameraIndex;

	/**
	 * @param cameraIndex the id the camera was opened with (0 back, 1 front)
	 */
	public CameraPreview(Context context, Camera camera, int cameraIndex) {
		super(context);
		mCamera = camera;
		mCameraIndex = cameraIndex;
		setUpCamera();
		getHolder().addCallback(this);
	}

	private void setUpCamera() {
		try {
			Camera.Parameters params = mCamera.getParameters();
			List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
			// null when the camera records at its preview sizes
			mRecordSize = nearest(videoSizes != null ? videoSizes : params.getSupportedPreviewSizes(), RECORD_WIDTH, RECORD_HEIGHT);
			Camera.Size previewSize = nearest(params.getSupportedPreviewSizes(), mRecordSize.width, mRecordSize.height);
			params.setPreviewSize(previewSize.width, previewSize.height);
			mCamera.setParameters(params);
		} catch (RuntimeException e) {
			Log.e(TAG, "camera " + mCameraIndex + " parameters: " + e);
		}
		// Still null only when getParameters or the first nearest call threw, because nearest
		// itself always returns a size.
		if (mRecordSize == null) {
			mRecordSize = mCamera.new Size(RECORD_WIDTH, RECORD_HEIGHT);
		}
	}

	private Camera.Size nearest(List<Camera.Size> sizes, int width, int height) {
		// Distance is the sum of the width and height differences, and the strict less-than keeps
		// the first of equal sizes. For example, against 640x480 a 720x480 size scores 80 and
		// 640x360 scores 120, so 720x480 wins.
		Camera.Size best = null;
		for (Camera.Size size : sizes != null ? sizes : Collections.<Camera.Size>emptyList()) {
			if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
					< Math.abs(best.width - width) + Math.abs(best.height - height)) {
				best = size;
			}
		}
		// Camera.Size is an inner class, so a null or empty list yields a new size bound to this
		// camera with the wanted width and height.
		return best != null ? best : mCamera.new Size(width, height);
	}

	public void startPreview() {
		try {
			mCamera.startPreview();
		} catch (RuntimeException e) {
			Log.e(TAG, "startPreview: " + e);
		}
	}

	public void stopPreview() {
		try {
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			Log.e(TAG, "stopPreview: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			// the screen is portrait; RecordUtil turns the recording the same way
			mCamera.setDisplayOrientation(90);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "surfaceCreated: " + e);
			return;
		}
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is restarted after the surface changes; with no surface there is nothing to
		// draw to.
		if (holder.getSurface() == null) {
			return;
		}
		stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}
}

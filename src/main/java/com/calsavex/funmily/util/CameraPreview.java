package com.calsavex.funmily.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * The camera preview of the recorder; mRecordSize is the video size the recorder asks for (the
 * preview size nearest 640x480).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public Camera.Size mRecordSize;

	private final Camera mCamera;
	private final int mCameraId;

	public CameraPreview(Context context, Camera camera, int cameraId) {
		super(context);
		mCamera = camera;
		mCameraId = cameraId;
		Camera.Parameters p = camera.getParameters();
		mRecordSize = nearest(p.getSupportedPreviewSizes(), p.getPreviewSize());
		getHolder().addCallback(this);
	}

	private static Camera.Size nearest(List<Camera.Size> sizes, Camera.Size fallback) {
		Camera.Size best = fallback;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (best == null || Math.abs(s.width * s.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
					best = s;
				}
			}
		}
		return best;
	}

	public void startPreview() {
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopPreview() {
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}
}

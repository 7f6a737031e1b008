/*
 * Runs a scan loop across the activity lifecycle. The camera opens once a preview surface exists,
 * then each preview frame goes to the decode thread, and its answer comes back on the main-thread
 * handler. A failed decode asks for the next frame; a success ends the loop and calls
 * handleDecode, which subclasses override. The scanning flag guards every frame request, so a
 * pause or a success stops the loop, and onDestroy tells the decode thread to quit.
 */
package com.calsavex.funmily.abs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.util.zxing.camera.CameraManager;
import com.calsavex.funmily.util.zxing.decoding.DecodeThread;
import com.google.zxing.Result;
import com.obtazo.library.util.ToastUtil;

/**
 * A QR code scanner: the camera preview, frames decoded on DecodeThread until a code is found,
 * which goes to handleDecode.
 */
public abstract class AbsCaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

	private DecodeThread decodeThread;
	private boolean hasSurface;
	private boolean scanning;

	/**
	 * Created during construction on the main thread, so decode results are handled there and can
	 * update the UI.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == R.id.decode_succeeded) {
				// Cleared first so that no later decode_failed can start frame requests again.
				scanning = false;
				Bitmap barcode = message.getData() == null ? null : (Bitmap) message.getData().getParcelable("barcode_bitmap");
				handleDecode((Result) message.obj, barcode);
			} else if (message.what == R.id.decode_failed) {
				// Keeps the loop going one frame at a time; requestFrame does nothing once
				// scanning is off.
				requestFrame();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		setTitle("扫一扫");
		// The decode thread lives from here until onDestroy, through every pause and resume.
		decodeThread = new DecodeThread(this);
		decodeThread.start();
	}

	/** Where the decoder reports (decode_succeeded, decode_failed) */
	public Handler getHandler() {
		return handler;
	}

	/** A code was read; subclasses act on it */
	public void handleDecode(Result result, Bitmap barcode) {
		// Only stops the preview; scanning is already false, so no more frames are requested until
		// onResume starts the camera again.
		CameraManager.get().stopPreview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// If the surface still exists (hasSurface), the camera opens at once; otherwise opening
		// waits for surfaceCreated.
		if (hasSurface) {
			startCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanning = false;
		// scanning is cleared before the camera closes, so the decode loop stops asking for
		// frames.
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// Sends quit to the decode thread so its loop ends along with the activity.
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		super.onDestroy();
	}

	private void startCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (Exception e) {
			ToastUtil.showErrorToast("无法打开摄像头");
			return;
		}
		CameraManager.get().startPreview();
		scanning = true;
		requestFrame();
	}

	private void requestFrame() {
		if (scanning) {
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The hasSurface guard stops a second startCamera if this callback fires again while the
		// surface is held.
		if (!hasSurface) {
			hasSurface = true;
			startCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera on a
		// surface that is gone.
		hasSurface = false;
	}
}

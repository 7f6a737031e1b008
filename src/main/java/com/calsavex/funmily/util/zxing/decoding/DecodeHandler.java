/*
 * Decodes barcodes from camera frames on the thread whose looper this handler is bound to. A
 * decode message carries a frame's bytes, width and height. The frame is turned a quarter turn,
 * wrapped as a luminance source and passed to a hinted multi-format reader. The outcome goes back
 * to the capture activity's handler, either as a succeeded message with the result and a cropped
 * greyscale bitmap or as a failed message. A quit message stops this thread's looper, which ends
 * message handling here.
 */
package com.calsavex.funmily.util.zxing.decoding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsCaptureActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.util.zxing.camera.CameraManager;
import com.calsavex.funmily.util.zxing.camera.PlanarYUVLuminanceSource;

import java.util.Hashtable;

final class DecodeHandler extends Handler {

	private static final String TAG = DecodeHandler.class.getSimpleName();

	private final AbsCaptureActivity activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	/**
	 * The hints are set once, so they apply to every frame this handler decodes.
	 */
	DecodeHandler(AbsCaptureActivity activity, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case R.id.decode:
				decode((byte[]) message.obj, message.arg1, message.arg2);

				break;
			case R.id.quit:
				Looper.myLooper().quit();

				break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();
		Result rawResult = null;

		// Rotates the luminance plane 90 degrees clockwise, so source pixel (x, y) lands at row x,
		// column height-1-y of an image that is height pixels wide. For example, with width 4 and
		// height 3, pixel (0,0) goes to index 2, the top-right corner. Only the first width*height
		// bytes are moved.
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
		}
		int tmp = width; // the frame was rotated, so width and height swap
		width = height;
		height = tmp;

		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// continue
		} finally {
			// Reset runs whether or not decoding succeeded, so reader state from this frame does
			// not carry into the next one.
			multiFormatReader.reset();
		}

		Handler handler = activity.getHandler();
		// Without an activity handler the outcome is dropped and no message is sent.
		if (handler == null) return;
		if (rawResult != null) {
			long end = System.currentTimeMillis();
			LogUtil.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
			Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message message = Message.obtain(handler, R.id.decode_failed);
			message.sendToTarget();
		}
	}

}

/*
 * Runs a Looper on its own thread so decoding work posted to its handler stays off the caller's
 * thread. The handler is created inside run, and getHandler blocks on a latch until it exists.
 * start must therefore be called before getHandler, or the caller waits forever.
 */
package com.calsavex.funmily.util.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.calsavex.funmily.abs.AbsCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes the QR codes of the scanner's frames (DecodeHandler).
 */
public final class DecodeThread extends Thread {

	private final AbsCaptureActivity activity;
	private final CountDownLatch ready = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(AbsCaptureActivity activity) {
		this.activity = activity;
	}

	public Handler getHandler() {
		try {
			// If the wait is interrupted, the flag is restored and the returned handler may still
			// be null.
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		handler = new DecodeHandler(activity, hints);
		ready.countDown();
		Looper.loop();
	}
}

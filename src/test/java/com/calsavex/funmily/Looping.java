/*
 * Polls a condition, sleeping 20 ms so background threads can answer and then advancing the paused
 * main looper 50 ms to run what they posted; it returns false once the timeout passes.
 */
package com.calsavex.funmily;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper while the app's background tasks answer, until a condition holds. */
public final class Looping {

	public static boolean until(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.call()) {
			// The condition is checked before the clock, so a condition that never holds, such as
			// () -> false, just runs the looper for the whole timeout.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}
}

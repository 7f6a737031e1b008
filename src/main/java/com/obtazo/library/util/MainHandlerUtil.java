/*
 * All posts go through one lazily made Handler bound to the main looper. Runnables therefore run
 * on the main thread in post order, and removeCallbacks finds them on that same handler.
 */
package com.obtazo.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public final class MainHandlerUtil {

    private static Handler handler;

    private MainHandlerUtil() {
    }

    private static synchronized Handler getHandler() {
        // The handler is created lazily under the class lock; one bound to any looper other than
        // the main one is replaced.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable r) {
        getHandler().post(r);
    }

    public static void postDelayed(Runnable r, int delayMillis) {
        getHandler().postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        getHandler().removeCallbacks(r);
    }
}

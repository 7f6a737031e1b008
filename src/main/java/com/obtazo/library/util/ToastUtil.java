/*
 * Both public methods show the same short toast; only the method name differs.
 */
package com.obtazo.library.util;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.obtazo.library.abs.AbsApplication;

/**
 * Short toasts from any thread.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void showOkToast(String msg) {
        show(msg);
    }

    public static void showErrorToast(String msg) {
        show(msg);
    }

    private static void show(final String msg) {
        // An empty or null message, or a call before the application exists, shows nothing.
        if (TextUtils.isEmpty(msg) || AbsApplication.getInstance() == null) {
            return;
        }
        // On the main thread the toast is shown directly; from any other thread it is posted
        // through MainHandlerUtil to run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AbsApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
        } else {
            MainHandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AbsApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

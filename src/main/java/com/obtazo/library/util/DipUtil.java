/*
 * Reads the system display metrics, so the results follow the device's screen density and size.
 */
package com.obtazo.library.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp to px and the screen size.
 */
public final class DipUtil {

    private DipUtil() {
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getIntDip(float dip) {
        // Rounds half away from zero. At density 2.0, 1.3 dp gives 2.6 + 0.5 = 3.1, so 3, and -1.3
        // dp gives -3.
        return (int) (dip * metrics().density + (dip < 0 ? -0.5f : 0.5f));
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }
}

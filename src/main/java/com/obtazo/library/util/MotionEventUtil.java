/*
 * A hit test in screen coordinates.
 */
package com.obtazo.library.util;

import android.view.MotionEvent;
import android.view.View;

public final class MotionEventUtil {

    private MotionEventUtil() {
    }

    /**
     * Whether the event's screen point lies in the view's area on screen.
     */
    public static boolean inView(View v, MotionEvent event) {
        if (v == null || event == null) {
            return false;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        float x = event.getRawX();
        float y = event.getRawY();
        // Both edges count as inside; for example, a view at screen x 100 with width 50 accepts
        // raw x from 100 through 150.
        return x >= l[0] && x <= l[0] + v.getWidth() && y >= l[1] && y <= l[1] + v.getHeight();
    }
}

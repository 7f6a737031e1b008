/*
 * Measures a view that has not been laid out yet.
 */
package com.obtazo.library.util;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Measures a view that is not laid out yet; read getMeasuredHeight() afterwards.
     */
    public static void measureViewHeight(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // The width is unconstrained, so the measured height is for the view's natural width.
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height;
        // Only a fixed positive layout height is applied exactly; MATCH_PARENT (-1), WRAP_CONTENT
        // (-2), 0 or missing params all measure freely.
        if (p != null && p.height > 0) {
            height = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
        } else {
            height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(width, height);
    }
}

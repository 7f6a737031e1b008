/*
 * Turns any drawable into a bitmap.
 */
package com.obtazo.library.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class CanvasUtil {

    private CanvasUtil() {
    }

    /**
     * The drawable's bitmap, or the drawable drawn at its intrinsic size (1x1 at least); null for null.
     */
    public static Bitmap drawabletoBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is, not copied, so drawing on the result
        // changes the drawable's image too.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a ColorDrawable, reports -1; the max with 1
        // then gives a 1x1 bitmap instead of a failing createBitmap.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}

/*
 * Shows its bitmap turned by a stored angle. setDegrees builds a rotated copy with a Matrix and
 * displays it, keeping the unrotated source so later angles are applied to the original and do not
 * add up. An angle set before any image exists is applied by setImageBitmap when a bitmap arrives.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmap rotated by a given number of degrees.
 */
public final class RotateImageView extends ImageView {

    private int degrees;

    private Bitmap source;

    private Bitmap rotated;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (degrees != 0 && bm != null) {
            setDegrees(degrees, bm);
        } else {
            super.setImageBitmap(bm);
        }
    }

    public void setDegrees(int degrees) {
        // The cast assumes the current drawable is a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable != null) {
            Bitmap bm = drawable.getBitmap();
            // If the displayed bitmap is the rotated copy, the source is turned instead; setting
            // 90 and then 180 shows 180 from the original, not 270.
            setDegrees(degrees, bm == rotated && source != null ? source : bm);
        } else { // no image yet; applied when a bitmap is set
            this.degrees = degrees;
        }
    }

    private void setDegrees(int degrees, Bitmap bm) {
        this.degrees = degrees;
        source = bm;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // Each call creates a new bitmap, and filtering is on to smooth the rotated pixels.
        bm = rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                matrix, true);
        super.setImageBitmap(bm);
    }
}

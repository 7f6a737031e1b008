/*
 * Clips an ImageView's drawing to a rounded rectangle whose corner radii come from XML attributes.
 * init reads four per-corner dimensions and a default, then builds the eight-value radii array
 * that Path.addRoundRect expects: top-left, top-right, bottom-right and bottom-left, each as an
 * x/y pair. onSizeChanged records the size, and onDraw clips to a rounded path of that size before
 * the image is drawn.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calsavex.funmily.R;

public class RoundCustomImageView extends ImageView {
    private AttributeSet mAttrs;
    private Path path = new Path();
    private float top_left_size;
    private float top_right_size;
    private float bottom_left_size;
    private float bottom_right_size;
    /**
     * Eight floats holding an x and y radius per corner, clockwise from top-left. The array is
     * fixed once init has run.
     */
    private float[] rids;
    private int mWidth;
    private float default_size;
    private int mHeight;

    public RoundCustomImageView(Context context) {
        super(context);
        init();
    }

    public RoundCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttrs = attrs;
        init();
    }

    private void init() {
        // Both constructors call init; with no attributes the default radii are used.
        TypedArray array = getContext().obtainStyledAttributes(mAttrs , R.styleable.RoundCustomImageView);
        if(array != null){
            top_left_size = array.getDimension(R.styleable.RoundCustomImageView_top_left_size,0);
            top_right_size = array.getDimension(R.styleable.RoundCustomImageView_top_right_size,0);
            bottom_left_size = array.getDimension(R.styleable.RoundCustomImageView_bottom_left_size,0);
            bottom_right_size = array.getDimension(R.styleable.RoundCustomImageView_bottom_right_size,0);
            // When the attribute is absent, the fallback 5 is returned as is, so it is 5 pixels,
            // not 5 dp.
            default_size = array.getDimension(R.styleable.RoundCustomImageView_default_size,5);
            array.recycle();
        }
        // Per-corner values are used only if at least one is non-zero. For example, top_left 8
        // with the rest 0 gives a radius of 8 at top-left and square corners elsewhere, while all
        // zeros give default_size on every corner.
        if(top_left_size == 0 && top_right_size == 0 && bottom_left_size == 0 && bottom_right_size == 0){
            //都是默认圆角
            rids = new float[]{default_size, default_size, default_size, default_size, default_size, default_size, default_size, default_size};
        }else{
            rids = new float[]{top_left_size, top_left_size, top_right_size, top_right_size, bottom_right_size, bottom_right_size, bottom_left_size, bottom_left_size};
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw from the current size.
        path.reset();
        // Clipping before super.onDraw limits the image to the rounded area. The background is
        // drawn by View.draw before onDraw, so it is not clipped.
        path.addRoundRect(new RectF( 0, 0, mWidth, mHeight),rids, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}

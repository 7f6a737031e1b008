/*
 * An AppCompatImageView that draws one extra drawable over its image. It takes the foreground
 * attribute or a default selector, except in RoundImageView. The drawable gets this view as its
 * callback, follows the view's drawable state and visibility, and on Lollipop and later has its
 * hotspot placed at the touch point. Its bounds are reset to the full view size lazily: a size or
 * drawable change sets isForegroundChanged, and the next draw or touch-down/up applies the new
 * bounds and clears it.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtazo.library.R;

public class ForegroundImageView extends AppCompatImageView {
    protected Drawable foregroundDrawable;
    /**
     * Set when the foreground bounds no longer match the view size; cleared once setBounds runs.
     */
    private boolean isForegroundChanged;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Drawable foreground = null;
        if (attrs != null) {
            final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ForegroundImageView);
            if (ta.hasValue(R.styleable.ForegroundImageView_foreground)) {
                foreground = ta.getDrawable(R.styleable.ForegroundImageView_foreground);
            }
            ta.recycle();
        }
        // With no foreground attribute, the shared button selector is used.
        if (foreground == null) {
            foreground = getResources().getDrawable(R.drawable.selector_button_foreground);
        }
        if (!(this instanceof RoundImageView)) {//圆形不设置foregroundDrawable
            setForegroundDrawable(foreground);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Hotspots exist only from Lollipop on. They let a ripple-style foreground start from the
        // finger position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && foregroundDrawable != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Bounds are refreshed on the first draw, down or up after a size or
                    // drawable change.
                    if (isForegroundChanged) {
                        isForegroundChanged = false;
                        foregroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                    }
                    foregroundDrawable.setHotspot(event.getX(), event.getY());
                    break;
                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * The foreground is drawn after the image, so it covers it.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (foregroundDrawable != null) {
            if (isForegroundChanged) {
                isForegroundChanged = false;
                foregroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            }
            foregroundDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isForegroundChanged = true;
    }

    /**
     * Without this, invalidations and scheduling requested by the foreground drawable would be
     * ignored, and animated or state-changing foregrounds would not update.
     */
    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return foregroundDrawable == who || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }
    }

    /**
     * A change in the foreground redraws the whole view; other drawables keep ImageView's
     * handling.
     */
    @Override
    public void invalidateDrawable(@NonNull Drawable drawable) {
        if (drawable == foregroundDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    /**
     * Reuses an existing ColorDrawable, whose setColor invalidates itself through the callback.
     * Any other foreground is replaced by a new ColorDrawable.
     */
    public void setForegroundColor(int color) {
        if (foregroundDrawable instanceof ColorDrawable) {
            ((ColorDrawable) foregroundDrawable).setColor(color);
        } else {
            setForegroundDrawable(new ColorDrawable(color));
        }
    }

    public void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setForegroundDrawable(null);
        } else {
            setForegroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    /**
     * Detaches the previous drawable's callback and scheduled work before adopting the new one,
     * and does nothing if the same drawable is passed again. Passing null removes the foreground.
     */
    public void setForegroundDrawable(Drawable drawable) {
        if (drawable != this.foregroundDrawable) {
            if (foregroundDrawable != null) {
                foregroundDrawable.setCallback(null);
                unscheduleDrawable(foregroundDrawable);
            }

            this.foregroundDrawable = drawable;
            if (foregroundDrawable != null) {
                foregroundDrawable.setCallback(this);
                // This marks the bounds as stale for the next draw or touch.
                isForegroundChanged = true;
            }
            invalidate();
        }
    }

    public void setForegroundResource(int resid) {
        setForegroundDrawable(getResources().getDrawable(resid));
    }

    @Nullable
    public Drawable getForegroundDrawable() {
        return foregroundDrawable;
    }

    /**
     * Passes pressed, focused and other states on, so a selector foreground shows touch feedback.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable foreground = this.foregroundDrawable;
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    /**
     * Keeps the drawable's visibility in step with the view, letting animated drawables pause when
     * hidden.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (this.foregroundDrawable != null) {
            this.foregroundDrawable.setVisible(visibility == View.VISIBLE, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.foregroundDrawable != null) {
            this.foregroundDrawable.setVisible(getVisibility() == View.VISIBLE, false);
        }
    }

    /**
     * Marks the foreground invisible while the view is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.foregroundDrawable != null) {
            this.foregroundDrawable.setVisible(false, false);
        }
    }
}

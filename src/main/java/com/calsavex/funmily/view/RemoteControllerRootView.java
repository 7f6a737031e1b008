/*
 * Plays a growing circular reveal (open) or a shrinking circle (close) over its children by taking
 * a snapshot through the drawing cache and drawing it through a circular mask. open and close set
 * a mode flag and invalidate, and draw then sends each frame to drawOpen, drawClose or the normal
 * draw. Each run first captures the snapshot. Later frames measure the time since startTime, paint
 * a circle with paint2, draw the snapshot with the SRC_IN paint so only the circle area shows, and
 * invalidate until duration has passed. Both modes share bitmap, startTime and the circle
 * geometry, and close uses the center and max_radius left by an earlier open.
 */
package com.calsavex.funmily.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings("NullableProblems")
public final class RemoteControllerRootView extends RelativeLayout {

    public interface OnCloseDoneListener {

        void onCloseDone();

    }

    private long startTime;
    private int duration;
    private int radius;
    private int max_radius;

    private boolean isClose;
    private boolean isOpen;

    private int center_x;
    private int center_y;
    private int farthest_x;
    private int farthest_y;

    private Bitmap bitmap;

    private final Paint paint1 = new Paint();
    private final Paint paint2 = new Paint();

    private OnCloseDoneListener onCloseDoneListener;

    /**
     * True while buildDrawingCache runs, because building the cache draws this view again. That
     * nested draw takes the timed branch at progress 0 and, with bitmap still null, falls through
     * to super.draw, so the snapshot shows the normal content.
     */
    private boolean isBuildingCache;

    public RemoteControllerRootView(Context context) {
        super(context);
        init();
    }

    public RemoteControllerRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoteControllerRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public RemoteControllerRootView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // SRC_IN keeps the snapshot only where pixels already exist on the canvas, which here is
        // the circle just painted with paint2, so the circle acts as the mask.
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public void open(int center_x, int center_y, int radius, int duration) {
        this.center_x = center_x;
        this.center_y = center_y;
        this.duration = duration;
        isOpen = true;
        isClose = false;
        invalidate();
    }

    public void close() {
        isClose = true;
        isOpen = false;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (isOpen) {
            drawOpen(canvas);
        } else if (isClose) {
            drawClose(canvas);
        } else {
            super.draw(canvas);
        }
    }

    private void drawOpen(Canvas canvas) {
        // First frame of an open run: capture the snapshot and compute the radius that reaches the
        // farthest corner from the center. Nothing is drawn to the canvas on this frame.
        if (bitmap == null && !isBuildingCache) {
            isBuildingCache = true;
            buildDrawingCache();
            bitmap = getDrawingCache();
            isBuildingCache = false;
            if (bitmap != null) {
                int width = getWidth();
                int height = getHeight();
                // Picks the far edge on each axis. For example, with a 1080×1920 view and center
                // (200, 1500): 200 ≤ 540 gives farthest_x 880, 1500 > 960 gives farthest_y 1500,
                // and max_radius is (int) sqrt(880² + 1500²) = 1739.
                if (center_x <= width >> 1) {
                    farthest_x = width - center_x;
                } else {
                    farthest_x = center_x;
                }
                if (center_y <= height >> 1) {
                    farthest_y = height - center_y;
                } else {
                    farthest_y = center_y;
                }
                max_radius = (int) Math.sqrt(farthest_x * farthest_x + farthest_y * farthest_y);
                farthest_x -= radius;
                farthest_y -= radius;
            }
        } else {
            float progress;
            if (isBuildingCache) {
                progress = 0;
            } else {
                // A startTime of 0 marks the first timed frame, which starts the clock and draws
                // at progress 0.
                if (startTime != 0) {
                    progress = System.currentTimeMillis() - startTime;
                } else {
                    progress = 0;
                    startTime = System.currentTimeMillis();
                }
            }
            // At the end of the run the snapshot and clock are cleared so the next run captures
            // again, and this frame draws normally.
            if (progress >= duration) {
                isOpen = false;
                destroyDrawingCache();
                startTime = 0;
                bitmap = null;
                super.draw(canvas);
            } else {
                if (bitmap == null) {
                    super.draw(canvas);
                } else {
                    progress = progress / duration;
                    // The radius follows the fourth power of progress, so most of the growth comes
                    // late. For example, with radius 0 and max_radius 1739, half the duration
                    // gives 1739 × 0.0625, which is about 108 pixels.
                    canvas.drawCircle(center_x, center_y, (int) (radius + (max_radius - radius) * 1D * Math.pow(progress, 4)), paint2);
                    canvas.drawBitmap(bitmap, 0, 0, paint1);
                }
                invalidate();
            }
        }
    }

    private void drawClose(Canvas canvas) {
        // The first close frame captures the snapshot and still draws the normal content, so the
        // view does not blank before the circle starts shrinking.
        if (bitmap == null && !isBuildingCache) {
            isBuildingCache = true;
            buildDrawingCache();
            bitmap = getDrawingCache();
            isBuildingCache = false;
            super.draw(canvas);
        } else {
            float progress;
            if (isBuildingCache) {
                progress = 0;
            } else {
                if (startTime != 0) {
                    progress = System.currentTimeMillis() - startTime;
                } else {
                    progress = 0;
                    startTime = System.currentTimeMillis();
                }
            }
            // Nothing is drawn on the final close frame, and the listener is told only after the
            // snapshot and clock are reset.
            if (progress >= duration) {
                isClose = false;
                destroyDrawingCache();
                startTime = 0;
                bitmap = null;
                if (onCloseDoneListener != null) {
                    onCloseDoneListener.onCloseDone();
                }
            } else {
                if (bitmap == null) {
                    super.draw(canvas);
                } else {
                    progress = progress / duration;
                    // The mirror of the open curve: the circle shrinks from max_radius toward
                    // radius, slowly at first and fast near the end.
                    canvas.drawCircle(center_x, center_y, (int) (max_radius - (max_radius - radius) * 1D * Math.pow(progress, 4)), paint2);
                    canvas.drawBitmap(bitmap, 0, 0, paint1);
                }
                invalidate();
            }
        }
    }

    public void setOnCloseDoneListener(OnCloseDoneListener onCloseDoneListener) {
        this.onCloseDoneListener = onCloseDoneListener;
    }

}

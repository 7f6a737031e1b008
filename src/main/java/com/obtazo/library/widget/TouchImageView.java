/*
 * An image view that draws its bitmap through its own Matrix. One finger drags the image, and two
 * fingers pinch-zoom it and can also rotate it. On release it can animate the image back into a
 * sensible position. onDraw captures the image matrix lazily on the first draw that has a bitmap,
 * and records the starting scale and size limits. onTouchEvent edits a scratch copy of that matrix
 * and commits each step only when the scale or edge checks pass. On up or cancel, animateBack
 * precomputes a per-step scale and offset and posts the view itself as a Runnable. run then
 * applies one step every PERIOD milliseconds until DURATION has passed.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.CanvasUtil;

public final class TouchImageView extends AppCompatImageView implements Runnable {

    /**
     * Used both as the fraction of the remaining offset moved per step and as the exponent 1/20
     * that splits a total scale into twenty equal multiplicative steps.
     */
    private static final float PERCENT = 5E-2F;
    /**
     * Steps are posted every 10 ms for 200 ms, which is 20 steps and matches PERCENT = 1/20.
     */
    private static final int PERIOD = 10;
    private static final int DURATION = 200;
    private static final int TIMES = (DURATION / PERIOD);

    /**
     * True while a back animation is queued; every touch event clears it, which makes the next
     * applyTransformation stop reposting.
     */
    private boolean animation;
    private boolean needBack = true;
    private boolean needRotate;

    /**
     * Last finger position, or two-finger midpoint, updated on every move so dx and dy are
     * increments rather than totals.
     */
    private float x_down;
    private float y_down;
    /**
     * Half the originally displayed size; the edge checks keep at least this much of the image
     * reachable.
     */
    private float min_width;
    private float min_height;
    private float origin_width;
    private float origin_height;
    /**
     * X scale of the matrix when it was captured, the target scale for zooming back.
     */
    private float origin_sacle;
    private float old_rotate;

    /**
     * Finger distance at the previous step; the ratio of new to old distance gives the incremental
     * scale.
     */
    private float oldSpacing = 1;
    /**
     * Pointer count at the last re-anchor; a different count during a move triggers a fresh
     * reference instead of a jump.
     */
    private int pointerCount;
    private boolean touchable = true;

    /**
     * Per-step translation, per-step scale factor and the scale pivot, all filled by animateBack
     * and consumed by applyTransformation.
     */
    private float animation_x;
    private float animation_y;
    private float animation_scale;
    private float center_x;
    private float center_y;
    private int time;

    private Bitmap bitmap;
    /**
     * Null until the first draw with a bitmap; tempMatrix is a scratch copy for trial transforms.
     */
    private Matrix matrix;
    private Matrix tempMatrix;

    /**
     * Display size of the application, used as the bounds in the drag checks instead of the view
     * size.
     */
    private final DisplayMetrics dm = AbsApplication.getInstance().getResources().getDisplayMetrics();

    private final PointF mid = new PointF();

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When false, releasing the fingers leaves the image wherever it was dragged or zoomed.
     */
    public void setNeedBack(boolean needBack) {
        this.needBack = needBack;
    }

    public void setNeedRotate(boolean needRotate) {
        this.needRotate = needRotate;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw after a new bitmap adopts the view's current image matrix as the starting
        // transform and derives the limits from it.
        if (bitmap != null && matrix == null) {
            matrix = getImageMatrix();
            tempMatrix = new Matrix();
            resetOrigins();
        }

        // A recycled or missing bitmap falls back to the normal ImageView drawing.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, null);
        } else {
            super.onDraw(canvas);
        }
    }

    private void resetOrigins() {
        // Reads f[0] as a uniform scale. For example, scale 0.5 on a 1000x800 bitmap gives an
        // origin size of 500x400 and minimums of 250x200.
        float[] f = new float[9];
        matrix.getValues(f);
        origin_sacle = f[0];
        origin_width = f[0] * bitmap.getWidth();
        origin_height = f[0] * bitmap.getHeight();
        min_width = origin_width / 2f;
        min_height = origin_height / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events pass to the default handling and do not cancel a running animation.
        if (!touchable) return super.onTouchEvent(event);
        animation = false;
        if (bitmap != null && matrix != null) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    initDown(event);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the arrival of exactly a second finger resets the pinch reference;
                    // further fingers are ignored.
                    if (event.getPointerCount() != 2) {
                        return true;
                    }
                    initPointerDown(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    boolean move = false;

                    // Each partial step is tried on tempMatrix and copied into matrix only if its
                    // check passes; otherwise tempMatrix is reset to the committed state.
                    tempMatrix.set(matrix);
                    float dx;
                    float dy;
                    float[] f = new float[9];

                    // With two or more fingers, panning follows the movement of the midpoint of
                    // the first two.
                    if (event.getPointerCount() > 1) {
                        midPoint(mid, event);
                        dx = mid.x - x_down;
                        dy = mid.y - y_down;
                        x_down = mid.x;
                        y_down = mid.y;
                        // If the finger count changed since the last anchor, spacing, midpoint and
                        // angle are re-read and this event moves nothing, so no sudden scale or
                        // rotation is applied.
                        if (pointerCount != event.getPointerCount()) {
                            initPointerDown(event);
                            return true;
                        }

                        // Rotation is committed without any limit check.
                        if (needRotate) {
                            float rotate = rotation(event);
                            float degrees = rotate - old_rotate;
                            old_rotate = rotate;
                            tempMatrix.postRotate(degrees, mid.x, mid.y);
                            matrix.set(tempMatrix);
                            move = true;
                        }

                        float newSpacing = spacing(event);
                        // For example, spacing growing from 200 to 220 pixels gives a step scale
                        // of 1.1 about the midpoint.
                        float scale = newSpacing / oldSpacing;
                        oldSpacing = newSpacing;
                        tempMatrix.postScale(scale, scale, mid.x, mid.y);
                        tempMatrix.getValues(f);
                        // The length of the first column gives the true scale even after rotation.
                        // For example, scale 2 at 45 degrees has 1.414 in both entries, giving a
                        // hypotenuse of 2.
                        float matrixScale = (float) Math.hypot(f[Matrix.MSCALE_X], f[Matrix.MSKEW_Y]);
                        // Steps that would take the scale outside 0.25 to 8 are dropped, leaving
                        // the previous scale.
                        if (!(matrixScale < 0.25f) && !(matrixScale > 8f)) {
                            matrix.set(tempMatrix);
                            move = true;
                        } else {
                            tempMatrix.set(matrix);
                        }
                    } else {
                        dx = event.getX() - x_down;
                        dy = event.getY() - y_down;
                        x_down = event.getX();
                        y_down = event.getY();
                        // Coming down from a pinch to one finger re-anchors on the remaining
                        // finger, so the jump from midpoint to finger is not applied as a drag.
                        if (pointerCount > 1) {
                            initDown(event);
                            return true;
                        }
                    }
                    // Horizontal and vertical moves are checked separately, so the image can still
                    // slide along an edge that blocks the other axis.
                    tempMatrix.postTranslate(dx, 0);
                    tempMatrix.getValues(f);
                    if (matrixCheckLeftAndRight(f, dx)) {
                        matrix.set(tempMatrix);
                        move = true;
                    } else {
                        tempMatrix.set(matrix);
                    }

                    tempMatrix.postTranslate(0, dy);
                    tempMatrix.getValues(f);
                    if (matrixCheckTopAndBottom(f, dy)) {
                        matrix.set(tempMatrix);
                        move = true;
                    }
                    // Nothing was committed, so no redraw is requested.
                    if (!move) return true;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!needBack) return true;
                    animateBack();
                    return true;
            }
            return true;
        } else {
            return true;
        }
    }

    private void initDown(MotionEvent event) {
        x_down = event.getX();
        y_down = event.getY();
        pointerCount = event.getPointerCount();
    }

    /**
     * All references come from the same event, so the next move sees zero deltas for translation,
     * scale and rotation.
     */
    private void initPointerDown(MotionEvent event) {
        oldSpacing = spacing(event);
        midPoint(mid, event);
        x_down = mid.x;
        y_down = mid.y;
        pointerCount = event.getPointerCount();
        old_rotate = rotation(event);
    }

    // Computes per-step scale and translation to bring the image back into the view, then starts the animation
    private void animateBack() {
        if (!animation) {
            animation = true;
            time = 0;

            float[] f = new float[9];
            matrix.getValues(f);
            // Division by the current scale; the pinch clamp keeps this at least 0.25 during a
            // gesture.
            float currentScale = (float) Math.hypot(f[Matrix.MSCALE_X], f[Matrix.MSKEW_Y]);
            // A ratio above 1 means the image is smaller than at capture, below 1 means larger,
            // and exactly 1 means unchanged.
            animation_scale = origin_sacle / currentScale;
            float width = currentScale * bitmap.getWidth();
            float height = currentScale * bitmap.getHeight();
            float left = f[2];
            float right = left + width;
            float top = f[5];
            float bottom = top + height;
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            if (animation_scale > 1) {
                // Zoom back up to the origin scale while moving the image centre to the view
                // centre. For example, ratio 2 gives a step of 2^0.05, about 1.035, and each step
                // covers 5% of the centre offset.
                animation_scale = (float) Math.pow(animation_scale, PERCENT);
                center_x = width / 2 + left;
                center_y = height / 2 + top;
                animation_x = (((screenWidth >> 1) - center_x) * PERCENT);
                animation_y = (((screenHeight >> 1) - center_y) * PERCENT);

                postDelayed(this, PERIOD);
            } else if (animation_scale < 1) {
                float tempX = screenWidth / width;
                float tempY = screenHeight / height;
                // If the image already fits the view on at least one axis, its scale is kept and
                // only its edges are pulled in.
                if (!(tempX < 1) || !(tempY < 1)) {
                    animation_scale = 1;
                    setAnimationX(width, left, right, screenWidth);
                    setAnimationY(height, top, bottom, screenHeight);
                    if (!(animation_x == 0) || !(animation_y == 0)) {
                        postDelayed(this, PERIOD);
                    }
                } else {
                    center_x = width / 2 + left;
                    center_y = height / 2 + top;
                    float newScale;
                    // Shrink to the larger of the two fit ratios, so the image fills one axis
                    // exactly and still covers the other. For example, a 1000x2000 view and a
                    // 4000x4000 image give ratios 0.25 and 0.5, so the image becomes 2000x2000.
                    if (tempX <= tempY) {
                        newScale = tempY;
                        animation_x = (0);
                        animation_y = (((screenHeight >> 1) - center_y) * PERCENT);

                        float toWidth = width * tempY;
                        // Gap on the left with an overhang on the right: the target centre
                        // toWidth/2 puts the final left edge at 0.
                        if (!(left <= 0) && !(right <= screenWidth)) {
                            if (width >= screenWidth) {
                                animation_x = ((toWidth / 2 - center_x) * PERCENT);
                            } else {
                                animation_x = ((screenWidth - toWidth / 2 - center_x) * PERCENT);
                            }
                        } else if (!(left >= 0) && !(right >= screenWidth)) {
                            if (width >= screenWidth) {
                                animation_x = ((screenWidth - toWidth / 2 - center_x) * PERCENT);
                            } else {
                                animation_x = ((toWidth / 2 - center_x) * PERCENT);
                            }
                        } else if (left < 0 && right > screenWidth) {
                            // Overhanging on both sides: the side with less overhang is checked,
                            // and the image shifts only if scaling about its centre would open a
                            // gap there. Otherwise animation_x stays 0.
                            if (-left <= right - screenWidth) {
                                float moveX = center_x - toWidth / 2;
                                if (moveX > 0) {
                                    animation_x = (-moveX * PERCENT);
                                }
                            } else {
                                float moveX = center_x + toWidth / 2;
                                if (moveX < screenWidth) {
                                    animation_x = ((screenWidth - moveX) * PERCENT);
                                }
                            }
                        }
                    } else {
                        newScale = tempX;
                        animation_x = (((screenWidth >> 1) - center_x) * PERCENT);
                        animation_y = (0);

                        float toHeight = height * tempX;
                        if (!(top <= 0) && !(bottom <= screenHeight)) {
                            if (height >= screenHeight) {
                                animation_y = ((toHeight / 2 - center_y) * PERCENT);
                            } else {
                                animation_y = ((screenHeight - toHeight / 2 - center_y) * PERCENT);
                            }
                        } else if (!(top >= 0) && !(bottom >= screenHeight)) {
                            if (height >= screenHeight) {
                                animation_y = ((screenHeight - toHeight / 2 - center_y) * PERCENT);
                            } else {
                                animation_y = ((toHeight / 2 - center_y) * PERCENT);
                            }
                        } else if (top < 0 && bottom > screenHeight) {
                            if (-top <= bottom - screenHeight) {
                                float moveY = center_y - toHeight / 2;
                                if (moveY > 0) {
                                    animation_y = (-moveY * PERCENT);
                                }
                            } else {
                                float moveY = center_y + toHeight / 2;
                                if (moveY < screenHeight) {
                                    animation_y = ((screenHeight - moveY) * PERCENT);
                                }
                            }
                        }
                    }

                    // newScale is turned into twenty equal multiplicative steps.
                    animation_scale = (float) Math.pow(newScale, PERCENT);
                    postDelayed(this, PERIOD);
                }
            } else {
                // Same scale as at capture, so only edge gaps are corrected; no step is posted
                // when neither axis needs to move.
                animation_scale = 1;
                setAnimationX(width, left, right, screenWidth);
                setAnimationY(height, top, bottom, screenHeight);
                if (!(animation_x == 0) || !(animation_y == 0)) {
                    postDelayed(this, PERIOD);
                }
            }
        }
    }

    /**
     * Left gap with a right overhang: if the image is wider than the view, the left edge goes to
     * 0, otherwise the right edge goes to the view edge. For example, view 1000, width 800, left
     * 300 and right 1100 give -5 per step, which is -100 after twenty steps, landing right at
     * 1000. Images inside the view, or overhanging both sides, stay put.
     */
    private void setAnimationX(float width, float left, float right, int screenWidth) {
        if (!(left <= 0) && !(right <= screenWidth)) {
            if (width > screenWidth) {
                animation_x = (-left * PERCENT);
            } else {
                animation_x = ((screenWidth - right) * PERCENT);
            }
        } else if (!(left >= 0) && !(right >= screenWidth)) {
            if (width > screenWidth) {
                animation_x = ((screenWidth - right) * PERCENT);
            } else {
                animation_x = (-left * PERCENT);
            }
        } else {
            animation_x = (0);
        }
    }

    /**
     * Vertical counterpart of setAnimationX with the same rules applied to top and bottom.
     */
    private void setAnimationY(float height, float top, float bottom, int screenHeight) {
        if (!(top <= 0) && !(bottom <= screenHeight)) {
            if (height > screenHeight) {
                animation_y = (-top * PERCENT);
            } else {
                animation_y = ((screenHeight - bottom) * PERCENT);
            }
        } else if (!(top >= 0) && !(bottom >= screenHeight)) {
            if (height > screenHeight) {
                animation_y = ((screenHeight - bottom) * PERCENT);
            } else {
                animation_y = (-top * PERCENT);
            }
        } else {
            animation_y = (0);
        }
    }

    private void applyTransformation() {
        // time grows by PERIOD per call, so calls at 10 to 200 ms apply twenty steps, and the call
        // that reaches 210 ends the animation.
        if (animation && time <= DURATION) {
            time += PERIOD;
            if (time > DURATION) {
                animation = false;
            } else {
                // Scaling about the current centre and then moving the centre by the step keeps
                // the next pivot on the image centre as it travels.
                if (animation_scale != 1) {
                    matrix.postScale(animation_scale, animation_scale, center_x, center_y);
                    center_x += animation_x;
                    center_y += animation_y;
                }
                matrix.postTranslate(animation_x, animation_y);
                postDelayed(this, PERIOD);
            }
            // Every call that advances time redraws, including the final one that applies no step.
            invalidate();
        } else {
            animation = false;
        }
    }

    @Override
    public void run() {
        // The matrix is null when the drawable was cleared while a step was still queued.
        if (matrix != null) {
            applyTransformation();
        } else {
            animation = false;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing the matrix on a null or different drawable makes the next image re-capture the
        // image matrix and its origin values.
        if (drawable != null) {
            // Passing the same drawable again keeps the current zoom and position; the bitmap is
            // rebuilt on every call.
            if (drawable != getDrawable()) matrix = null;
            bitmap = CanvasUtil.drawabletoBitmap(drawable);
        } else {
            bitmap = null;
            matrix = null;
            tempMatrix = null;
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The bitmap is rebuilt from whatever drawable the superclass resolved; a missing drawable
        // clears all state, as in setImageDrawable.
        if (getDrawable() != null) {
            bitmap = CanvasUtil.drawabletoBitmap(getDrawable());
        } else {
            bitmap = null;
            matrix = null;
            tempMatrix = null;
        }
    }

    /**
     * Uses value[0] as the scale. A rightward step is refused once the left edge passes the
     * display width minus min_width while the right edge is off screen. A leftward step is refused
     * when the left edge is negative and the right edge drops below min_width. For example, with a
     * display width of 1080 and min_width 250, dragging right stops once left exceeds 830.
     */
    private boolean matrixCheckLeftAndRight(float[] value, float dx) {
        float left = value[2];
        float right = value[0] * bitmap.getWidth() + left;
        if (dx > 0 && left > dm.widthPixels - min_width && right > dm.widthPixels) {
            return false;
        }
        return dx >= 0 || right >= min_width || left >= 0;
    }

    /**
     * Vertical counterpart of matrixCheckLeftAndRight, using display height and min_height.
     */
    private boolean matrixCheckTopAndBottom(float[] value, float dy) {
        float top = value[5];
        float bottom = value[0] * bitmap.getHeight() + top;
        if (dy > 0 && top > dm.heightPixels - min_height && bottom > dm.heightPixels) {
            return false;
        }
        return dy >= 0 || bottom >= min_height || top >= 0;
    }

    /**
     * Reads pointer indices 0 and 1, so it must only be called with at least two pointers; the
     * callers here ensure that.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle of the line from pointer 1 to pointer 0 in degrees, between -180 and 180; successive
     * differences give the rotation per move.
     */
    private float rotation(MotionEvent event) {
        float delta_x = event.getX(0) - event.getX(1);
        float delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Renders the view, with the current matrix applied, into the drawing cache and builds the
     * returned bitmap from it before the cache is destroyed and disabled again.
     */
    public Bitmap getMatrixBitmap() {
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        destroyDrawingCache();
        setDrawingCacheEnabled(false);
        return bitmap;
    }
}

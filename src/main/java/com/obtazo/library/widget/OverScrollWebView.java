/*
 * Makes a WebView that can be dragged and flung past its content edges and then springs back.
 * Every touch goes first to a GestureDetector with this view as listener. onScroll moves the view
 * with scrollTo, damped by SPEED at an edge. onFling and the release path in onTouchEvent start
 * animations on one OverScroller, and computeScroll steps that scroller frame by frame. The float
 * fields scrollX and scrollY hold the gesture position; they are reloaded from the view on each
 * down and after multi-finger moves. Single-finger drags never reach the WebView itself, only
 * multi-finger moves such as zooming do.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.OverScroller;

import com.obtazo.library.util.DipUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 可上拉或下拉超过其范围的WebView
 */
public final class OverScrollWebView extends WebView implements GestureDetector.OnGestureListener {
    /**
     * Divisor for drag distance once an edge is reached, so the view moves a third as far as the
     * finger: a 30 px drag moves it 10 px.
     */
    private static final short SPEED = 3;

    /**
     * The gesture offset is kept in floats so the fractions left after dividing by SPEED add up
     * instead of being cut off at each step.
     */
    private float scrollX, scrollY;
    /**
     * How far a fling may run beyond either edge, 100 dp in pixels.
     */
    private int max_overscroll_distance = DipUtil.getIntDip(100);
    protected OverScroller mScroller;

    /**
     * When false, onTouchEvent and computeScroll hand everything to WebView and no bounce happens.
     */
    private boolean overScrollEnable = true;

    private GestureDetector gestureDetector;


    public OverScrollWebView(Context context) {
        super(context);
        init();
    }

    public OverScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public OverScrollWebView(Context context, AttributeSet attrs, int defStyle,
                             boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init();
    }

    private void init() {// 初始化配置信息
        setHapticFeedbackEnabled(false);

        // 手势识别
        gestureDetector = new GestureDetector(getContext(), this);

        mScroller = new OverScroller(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!overScrollEnable)
            return super.onTouchEvent(ev);

        // The detector runs before the switch, so on a down onDown has already copied the real
        // offset into the fields and stopped any animation before the bounds check below.
        gestureDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:// 手指离开屏幕后把上下左右位移归位
                // The WebView still gets the up or cancel to end its own gesture, then scrollBack
                // returns the view if it sits outside its limits.
                super.onTouchEvent(ev);
                scrollBack();
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A press while the view is still past an edge is kept from the WebView.
                if (scrollX < 0 || scrollX > getMaxScrollX() ||
                        scrollY < 0 || scrollY > getMaxScrollY())
                    return true;
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // 只有多指操作（如缩放）才交给WebView处理
                if (ev.getPointerCount() <= 1 || scrollX < 0 || scrollX > getMaxScrollX() ||
                        scrollY < 0 || scrollY > getMaxScrollY())
                    return true;
                // The WebView may have scrolled or zoomed during a multi-finger move, so the
                // fields are reloaded from its real offset.
                super.onTouchEvent(ev);
                scrollX = getScrollX();
                scrollY = getScrollY();
                break;
            // Other actions, such as a second finger lifting, are consumed without reaching the
            // WebView.
            default:
                return true;
        }

        return true;
    }

    @Override
    public void computeScroll() {
        if (!overScrollEnable) {
            super.computeScroll();
            return;
        }
        // While a bounce or fling runs, each frame also writes the position into the fields, so a
        // following drag starts where the animation stopped; postInvalidate requests the next
        // frame.
        if (mScroller.computeScrollOffset()) {
            scrollX = mScroller.getCurrX();
            scrollY = mScroller.getCurrY();
            scrollTo((int) scrollX, (int) scrollY);
            postInvalidate();
        }
    }

    /**
     * 回弹
     */
    private void scrollBack() {
        // A release during a running fling does not replace that fling.
        if (!mScroller.isFinished())
            return;

        float dx = 0;
        float dy = 0;

        int scrollXMax = getMaxScrollX();
        int scrollYMax = getMaxScrollY();

        // 如果位移小于0或大于最大偏移量则回弹到0或最大偏移量
        if (scrollXMax > 0 && (scrollX < 0 || scrollX > scrollXMax)) dx = scrollX > scrollXMax ? (int) (scrollXMax - scrollX) : -(int) scrollX;
        // Example: scrollY -60 gives dy 60, ending at 0; with scrollYMax 500 and scrollY 530, dy
        // is -30, ending at 500. The x case above works the same but only when content is wider
        // than the view.
        if (scrollY < 0 || scrollY > scrollYMax) dy = scrollY > scrollYMax ? (int) (scrollYMax - scrollY) : -(int) scrollY;

        // 有需要回弹的位移时才开始回弹
        if (dx != 0 || dy != 0) {
            final int duration = 400;
            mScroller.startScroll(getScrollX(), getScrollY(), (int) dx, (int) dy, duration);
            invalidate();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each gesture starts from the view's actual offset, and any running bounce or fling stops
        // so the finger takes over at once.
        scrollX = getScrollX();
        scrollY = getScrollY();
        mScroller.abortAnimation();
        return true;
    }

    /**
     * 上拉下拉时超过WebView内容后设置较小的偏移量，以使其有仿IOS的回弹效果。
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // 当手指是两指及以上的动作时则不处理。
        if (e2.getPointerCount() > 1)
            return false;

        boolean verticalBlock = false;

        // Damping applies whenever either vertical direction is blocked, which includes content no
        // taller than the view; distanceY is positive when the finger moves up, raising the
        // offset.
        scrollY += !canScrollVertically(-1)
                || !canScrollVertically(1)
                ? distanceY / SPEED : distanceY;
        if (!canScrollVertically(-1) || !canScrollVertically(1))
            verticalBlock = true;

        // Horizontal dragging only happens when content is wider than the view; otherwise scrollX
        // stays unchanged.
        if (getMaxScrollX() > 0) {
            boolean horizontalBlock = false;
            scrollX += canScrollHorizontally(-1)
                    && canScrollHorizontally(1)
                    ? distanceX : distanceX / SPEED;

            if (!canScrollHorizontally(-1)
                    || !canScrollHorizontally(1))
                horizontalBlock = true;

            verticalBlock = horizontalBlock | verticalBlock;
        }
        scrollTo((int) scrollX, (int) scrollY);

        return verticalBlock;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * 长按时取消WebView当前的触摸事件
     */
    @Override
    public void onLongPress(MotionEvent e) {
        // A cancel built from this event makes the WebView drop the press it was tracking.
        e.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 当手指是两指及以上的动作时则不处理。
        if (e2.getPointerCount() > 1)
            return false;

        // The WebView gets a cancel instead of the fling, so only this view's scroller moves the
        // content.
        e2.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(e2);

        int scrollXMax = getMaxScrollX();
        int scrollYMax = getMaxScrollY();

        // A component is zeroed when its axis has no room or it would push further past an edge
        // already crossed; e.g. scrollX -40 with velocityX 500, finger moving right, would go
        // further left.
        if (velocityX == 0 || scrollXMax == 0 || (scrollX < 0 && velocityX > 0) || (scrollX > scrollXMax && velocityX < 0))
            velocityX = 0;
        if (velocityY == 0 || (scrollY < 0 && velocityY > 0) || (scrollY > scrollYMax && velocityY < 0))
            velocityY = 0;

        if (velocityX != 0 || velocityY != 0) {
            // Velocities are negated because the offset moves against the finger; each axis runs
            // from 0 to its maximum, with max_overscroll_distance allowed beyond either end.
            mScroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, scrollXMax,
                    0, scrollYMax, max_overscroll_distance, max_overscroll_distance);
            invalidate();
        }
        return true;
    }

    /**
     * 获取上面内容可以位移的最大偏移量
     */
    private int getMaxScrollX() {
        // Example: content width 400 at scale 2 in a 720 px wide view gives 80; narrower content
        // gives 0, which turns off horizontal dragging and flinging.
        int result = (int) (getContentWidth_2() * getScale() - getWidth());
        return result < 0 ? 0 : result;
    }

    /**
     * 获取上面内容可以位移的最大偏移量
     */
    private int getMaxScrollY() {
        // Content height is multiplied by the scale before the view height is subtracted; e.g.
        // 1000 at scale 1.5 in a 1200 px view gives 300.
        int result = (int) (getContentHeight() * getScale() - getHeight());
        return result < 0 ? 0 : result;
    }

    /**
     * 通过反射获取内容宽度，失败时返回0
     */
    private int getContentWidth_2() {
        try {
            // getContentWidth is reached by reflection and made accessible; each failure caught
            // below is printed and yields 0, so getMaxScrollX then reports no horizontal room.
            Method method = WebView.class.getDeclaredMethod("getContentWidth");
            method.setAccessible(true);
            return (Integer) method.invoke(this);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 设置是否使用回弹的控件。
     */
    public void setOverScrollEnable(boolean overScrollEnable) {
        this.overScrollEnable = overScrollEnable;
    }
}

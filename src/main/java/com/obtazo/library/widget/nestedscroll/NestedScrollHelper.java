/*
 * On platforms below API 21, and only after setNestedEnable(true), register attaches a helper that
 * turns the scrollable view's touch stream into nested-scroll calls through the support library's
 * NestedScrollingChildHelper. On newer platforms register just turns on the view's own nested
 * scrolling. The helper starts a vertical nested scroll on down and offers each move delta to the
 * parent first. It then reports the consumed and unconsumed parts, judged by the view's scrollY,
 * and stops on up or cancel. Every NestedScrollingChild method forwards unchanged to that support
 * helper.
 */
package com.obtazo.library.widget.nestedscroll;

import android.os.Build;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;

import com.obtazo.library.interfaces.ScrollableView;

public final class NestedScrollHelper implements NestedScrollingChild, View.OnTouchListener {

    /**
     * Fixed when the class loads, so it picks the manual path for every register call on an older
     * platform.
     */
    private final static boolean isNeedNestedScrolling = Build.VERSION.SDK_INT < 21;

    /**
     * Off by default, and it affects only later register calls, not views already registered.
     */
    private static boolean isNestedEnable = false;

    private final NestedScrollingChildHelper helper;

    public static void setNestedEnable(boolean isNestedEnable) {
        NestedScrollHelper.isNestedEnable = isNestedEnable;
    }

    public static void register(ScrollableView view) {
        if (!isNestedEnable) return;

        // Older platforms lack built-in nested scrolling, so touch events are forwarded manually
        if (isNeedNestedScrolling) {
            // The reference is dropped here; the constructor hands the helper to the view as a
            // touch listener.
            new NestedScrollHelper(view);
        } else {
            view.getView().setNestedScrollingEnabled(true);
        }
    }

    private View view;

    private NestedScrollHelper(ScrollableView view) {
        this.view = view.getView();
        helper = new NestedScrollingChildHelper(this.view);
        // The support helper's startNestedScroll finds no parent unless nested scrolling is
        // enabled here.
        helper.setNestedScrollingEnabled(true);
        view.addOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Window offsets build up over one gesture, so they start from zero on each down.
                mNestedOffsets[0] = 0;
                mNestedOffsets[1] = 0;
                x = (int) (e.getX() + 0.5f);
                y = (int) (e.getY() + 0.5f);
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                final int x = (int) e.getX();
                final int y = (int) e.getY();
                // The delta is last position minus current, so a finger moving up gives a positive
                // dy: last y 200 and now 180 gives dy 20.
                int dx = this.x - x;
                int dy = this.y - y;
                // The parent gets first chance at the delta, and whatever it takes is removed
                // before this view reports its own scroll.
                if (dispatchNestedPreScroll(dx, dy, mScrollConsumed, mScrollOffset)) {
                    dx -= mScrollConsumed[0];
                    dy -= mScrollConsumed[1];
                    mNestedOffsets[0] += mScrollOffset[0];
                    mNestedOffsets[1] += mScrollOffset[1];
                }
                // Only the part of dy that keeps scrollY above zero counts as consumed. For
                // example, with scrollY 10 and dy -30, -10 is consumed and -20 is passed on as
                // unconsumed.
                if (view.getScrollY() + dy > 0) {
                    // The whole vertical delta counts as consumed and the horizontal delta is
                    // passed on as unconsumed.
                    dispatchNestedScroll(0, dy, dx, 0, this.mNestedOffsets);
                } else if (view.getScrollY() > 0) {
                    dispatchNestedScroll(0, -view.getScrollY(), dx, dy + view.getScrollY(), this.mNestedOffsets);
                }
                // Subtracting how far the parent moved the view in the window keeps the next delta
                // relative to the view and not the screen.
                this.x = x - mScrollOffset[0];
                this.y = y - mScrollOffset[1];
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        // Returning false lets the view go on handling the event itself.
        return false;
    }

    /**
     * These arrays are reused on every event; this one holds the window offset summed since the
     * last down.
     */
    private final int[] mNestedOffsets = new int[2];
    private final int[] mScrollConsumed = new int[2];
    private final int[] mScrollOffset = new int[2];
    /**
     * Last touch position used as the base for the next move delta.
     */
    private int x, y;

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll();
    }

}

/*
 * A ViewPager whose internal scroller is swapped, through reflection, for a FixedSpeedScroller
 * whose duration setDuration can change. A GestureDetector fed from both touch paths turns single
 * taps into item clicks, and a touch-down stops any running page animation. While a finger is down
 * the parent is asked not to intercept, so the pager keeps the whole gesture.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public class FixSpeedViewPager extends ViewPager implements GestureDetector.OnGestureListener {
    /**
     * Screen width in pixels rather than this view's width, used by isFling to find the offset
     * within a page.
     */
    private int width;
    private GestureDetector gestureDetector;
    private OnItemClickListener onItemClickListener;
    /**
     * Also written into ViewPager's private scroller field. It is nulled on detach and recreated
     * on attach.
     */
    public FixedSpeedScroller mScroller;

    public FixSpeedViewPager(Context context) {
        super(context);
        init();
    }

    public FixSpeedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        width = getContext().getResources().getDisplayMetrics().widthPixels;
        initScroller();
    }

    /**
     * Recreates the detector and scroller that onDetachedFromWindow cleared, so a re-attached
     * pager works again.
     */
    @Override
    protected void onAttachedToWindow() {
        gestureDetector = new GestureDetector(getContext(), this);
        initScroller();
        super.onAttachedToWindow();
    }

    /**
     * Runs only when mScroller is null. If reflection fails, the error is printed and ViewPager
     * keeps its own scroller, while mScroller still holds the new instance.
     */
    private void initScroller() {
        if (mScroller == null) {
            mScroller = new FixedSpeedScroller(getContext());
            try {
                Field mField = ViewPager.class.getDeclaredField("mScroller");
                mField.setAccessible(true);
                mField.set(this, mScroller);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        gestureDetector = null;
        mScroller = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Holds the parent off from DOWN until UP/CANCEL, so a scrolling container cannot
                // take over a horizontal swipe.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        boolean isIntercept = super.onInterceptTouchEvent(ev);
        // Events that ViewPager lets pass to children are still shown to the detector, so taps
        // landing on page content register as clicks.
        if (!isIntercept) {
            gestureDetector.onTouchEvent(ev);
        }
        return isIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Stops a page animation that is in progress as soon as the user touches down.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        mScroller.abortAnimation();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, getCurrentItem());
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    /**
     * Needs a non-null mScroller, which holds after construction and while attached but not after
     * a detach.
     */
    public void setDuration(int duration) {
        mScroller.mDuration = duration;
    }

    /**
     * True when the scroll position is more than 3 pixels from a page edge. For example, with
     * width 1080, scrollX 1500 gives 420 and returns true, while scrollX 2161 gives 1 and returns
     * false.
     */
    public boolean isFling() {
        int scroll = getScrollX() % width;
        return scroll > 3 && scroll < width - 3;
    }

    public void setOnItemClickListener(OnItemClickListener
                                               onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(ViewPager parent, int position);
    }
}

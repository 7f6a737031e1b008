/*
 * A vertical ScrollView that keeps its own float offset and moves it through a GestureDetector
 * instead of the platform's drag handling. Content can be pulled past either edge at one-third
 * speed, and an OverScroller then animates it back. Touches reach onTouchEvent, which
 * onInterceptTouchEvent also calls, and go on to the detector. The detector's onScroll updates
 * scrollY and applies it through onOverScrolled. On release, scrollBack starts a return animation
 * that computeScroll advances frame by frame. The view also takes the gesture from its parent,
 * reports scroll changes and raw touches to listeners, and can draw a progress bar at the visible
 * top.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.listener.OnScrollListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.util.HashSet;
import java.util.Set;

public final class OverScrollScrollView extends ScrollView implements GestureDetector.OnGestureListener,
                                                                      ListSaveInstanceStateInterface,
                                                                      ScrollableView {
    /**
     * Runs both fling and scroll-back animations; computeScroll copies its current Y into scrollY.
     */
    private OverScroller mScroller;
    private float down_y;
    /**
     * Stored as a float so the one-third drag resistance can build up fractional pixels. Negative
     * means above the top; a value greater than child height minus view height means past the
     * bottom.
     */
    private float scrollY;
    private GestureDetector gestureDetector;
    /**
     * True from ACTION_DOWN until UP or CANCEL, so computeScroll never starts a scroll-back while
     * a finger is down.
     */
    private boolean isTouching;
    private OnScrollListener onScrollListener;
    public OverScrollScrollView(Context context,
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OverScrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverScrollScrollView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The over-scroll shows as moved content, so the fading edge and the platform glow are
        // turned off.
        setFadingEdgeLength(0);
        setOverScrollMode(OVER_SCROLL_NEVER);
        NestedScrollHelper.register(this);
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new OverScroller(getContext());
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Returning true for touch deltas stops ScrollView's own drag from moving content, since
        // onScroll positions it instead. Other calls pass through with the over-scroll limit set
        // to a third of the view height.
        if (isTouchEvent)
            return true;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, getHeight() / 3, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled view intercepts everything, and onTouchEvent then consumes the events without
        // scrolling.
        if(!isEnabled()) return true;
        boolean isInt = super.onInterceptTouchEvent(ev);
        if(isInt){
            return isInt;
        }
        // Events a child will handle are still passed to onTouchEvent, so the detector and scrollY
        // follow the whole gesture.
        onTouchEvent(ev);
        return isInt;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!isEnabled()) return true;

        if (onTouchListeners != null) {
            for (OnTouchListener listener : onTouchListeners) {
                listener.onTouch(this, ev);
            }
        }

        // The detector runs first, so onDown aborts any animation and onScroll moves content
        // before the action switch.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down_y = ev.getY();
                isTouching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(getParent() != null){
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                requestDisallowInterceptTouchEvent = false;
                isTouching = false;
                // When a return animation has started, super is skipped so ScrollView does not
                // also handle the release.
                if (scrollBack()) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if(!requestDisallowInterceptTouchEvent){
                    // Once per gesture, after 100 ms since down or more than 10 px of vertical
                    // travel, the parent is asked to stop intercepting. UP or CANCEL clears the
                    // flag.
                    if( (ev.getEventTime() - ev.getDownTime()) > 100 || Math.abs(ev.getY() - down_y) > 10){
                        requestDisallowInterceptTouchEvent = true;
                        if(getParent() != null){
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }

                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener)
    {
        this.onScrollListener = onScrollListener;
    }

    // Animates an over-scrolled position back into the valid content range.
    protected boolean scrollBack() {
        if(getChildCount() <= 0){
            return false;
        }

        // Above the top, the view animates to 0 over 400 ms, for example from -60 by +60.
        if (scrollY < 0) {
            mScroller.startScroll(0, (int) scrollY, 0, -(int) scrollY, 400);
            invalidate();
            return true;
        } else if (scrollY <= 0) {
            return false;
        }else{
            int height = getHeight();
            int scrollHeight = getChildAt(0).getHeight();
            // Content no taller than the view has a valid range of just 0, so any positive offset
            // returns to 0.
            if(scrollHeight <= height){
                mScroller.startScroll(0, (int) scrollY, 0, -(int) scrollY, 400);
                invalidate();
                return true;
            }

            if(scrollY + height <= scrollHeight){
                return false;
            }

            // Example: view 800, child 2000, scrollY 1300 gives a target of 1200 and a delta of
            // -100.
            mScroller.startScroll(0, (int) scrollY, 0, (scrollHeight - height) - (int) scrollY, 400);
            invalidate();
            return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplies the stored offset so a relayout keeps the over-scrolled position.
        onOverScrolled(0, (int)scrollY, false, false);
    }

    @Override
    public void computeScroll() {
        // While an animation runs, each frame copies Y and requests another frame. Once it ends
        // with no finger down, scrollBack checks whether the fling stopped out of range. It
        // returns false in range, so the loop stops.
        if (mScroller.computeScrollOffset()) {
            scrollY = mScroller.getCurrY();
            onOverScrolled(0, (int)scrollY, false, false);
            postInvalidate();
        } else if (!isTouching) {
            scrollBack();
        }
    }


    private boolean isAtTop(){
        boolean canScrollVertically = canScrollVertically(-1);
        return !canScrollVertically;
    }

    private boolean isAtBottom(){
        boolean canScrollVertically = canScrollVertically(1);
        return !canScrollVertically;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        boolean topVisible = isAtTop();
        boolean bottomVisible = isAtBottom();
        // Assumes a first child exists. Positive distanceY means the finger moves up.
        int scrollHeight = getChildAt(0).getHeight() - getHeight();
        // If all content fits, every move is damped to a third.
        if(topVisible && bottomVisible){
            scrollY = scrollY + distanceY/3;
        }else if ((topVisible && distanceY < 0) || scrollY < 0) {
            scrollY = scrollY + distanceY/3;
            if(scrollY > 0){
                scrollY = 0;
            }
        }else if ((!bottomVisible || distanceY <= 0) && scrollY <= scrollHeight) {
            // Inside the range, content follows the finger one to one.
            scrollY = scrollY + distanceY;
        }else {
            // Past the bottom, a distanceY of 30 adds 10. Moving back is clamped at the bottom
            // edge.
            scrollY = scrollY + distanceY/3;
            if(scrollY < scrollHeight){
                scrollY = scrollHeight;
            }
        }
        onOverScrolled(0, (int)scrollY, false, false);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        if(getChildCount() > 0){
            int move = DipUtil.getIntDip(50);
            // Flings from the platform scroll position and allows 50 dip beyond each edge.
            // computeScroll brings it back afterward.
            mScroller.fling(0, getScrollY(), 0, -(int)velocityY, 0, 0, -move, getChildAt(0).getHeight() - getHeight() + move );
            invalidate();
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Any new touch stops a running fling or scroll-back at once.
        mScroller.abortAnimation();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    protected MyProgressBar progressBar;
    private boolean requestDisallowInterceptTouchEvent = false;
    public void showProgress(){
        if(progressBar == null){
            // Created lazily on first show and reused after that.
            progressBar = new MyProgressBar(this);
        }
        progressBar.startAnimation();
    }

    public void hideProgress(){
        if(progressBar != null){
            progressBar.stopAnimation();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(progressBar != null && progressBar.isStart()){
            // Drawn at the current scroll offset so it stays at the visible top. Invalidating
            // keeps it animating while started.
            progressBar.draw(canvas, 0, getScrollY());
            invalidate();
        }
    }
    private static final short SPEED = 3;

    /**
     * Null until the first add. A HashSet calls a listener added twice only once.
     */
    private Set<OnTouchListener> onTouchListeners;

    @Override
    public void addOnTouchListener(OnTouchListener l) {
        if(onTouchListeners == null){
            onTouchListeners = new HashSet<>();
        }
        onTouchListeners.add(l);
    }

    @Override
    public View getView() {
        return this;
    }
}

/*
 * Wraps one list or scroll view in a RelativeLayout and adds pull-to-refresh over-scrolling. Every
 * touch is intercepted and fed to a GestureDetector, whose onScroll adds to scrollY only while the
 * content sits at its top or bottom edge; onTouchEvent then either moves the whole layout to that
 * offset or forwards the event to the content child. A header above the content is hidden by a
 * negative top padding, and dragging past its height flips the arrow. Releasing at that point
 * calls the refresh listener, restores the padding so the header stays visible, and animates back
 * with the Scroller until refreshComplete hides it again. The GestureDetector and Scroller exist
 * only while the view is attached to a window.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.ViewUtil;
import com.obtazo.library.widget.progress.MyProgressBar;

public class ReFreshOverScrollView extends RelativeLayout implements
        Refreshable, OnGestureListener {

    /**
     * Divisor for every drag distance in onScroll, so the layout moves a third as far as the
     * finger; for example, a 30 px drag changes scrollY by 10.
     */
    protected static final short SPEED = 3;

    /**
     * Header states: arrow at rest, arrow flipped so that release will refresh, and refresh in
     * progress.
     */
    private static final int PULL_TO_REFRESH = 2;
    private static final int RELEASE_TO_REFRESH = 3;
    private static final int REFRESHING = 4;

    protected ScrollView scrollView;
    protected AbsListView listView;

    protected MyProgressBar progressBar;
    protected Scroller mScroller;

    // header
    private ProgressBar mHeaderProgressBar;
    private ImageView mHeaderImageView;

    /** Measured height of the header view */
    private int mHeaderViewHeight;
    private OnRefreshListener mOnRefreshListener;
    private GestureDetector gestureDetector;
    /**
     * Over-scroll offset in pixels built up by onScroll, where negative means pulled down at the
     * top and positive means pulled up at the bottom; onActionUp resets it to 0 once the return
     * animation has started.
     */
    protected float scrollY;
    protected View mHeaderView;
    protected int mHeaderState = PULL_TO_REFRESH;
    protected RotateAnimation mFlipAnimation;
    protected RotateAnimation mReverseFlipAnimation;

    /**
     * When false, the arrow never flips and releasing only springs back.
     */
    protected boolean refreshable = true;

    public ReFreshOverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReFreshOverScrollView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // 250 ms linear turn of the arrow about its centre, held at the end by setFillAfter,
        // started when the pull first passes the header height; the reverse animation undoes it.
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        // reverse animation
        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        setParam();
    }

    @Override
    protected void onAttachedToWindow() {
        // Created here rather than in init, so onTouchEvent and computeScroll depend on the view
        // being attached; detaching sets both to null.
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new Scroller(getContext());
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.gestureDetector = null;
        this.mScroller = null;

        super.onDetachedFromWindow();
    }

    /** Creates the header view */
    private void setParam() {
        // The header is built once here; its height is only measured later, in addHeaderView.
        mHeaderView = new FrameLayout(getContext());
        mHeaderView.setId(R.id.headerView);
        LayoutParams headerParam = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mHeaderView.setLayoutParams(headerParam);

        View.inflate(getContext(), R.layout.widget_refresh_header,
                (ViewGroup) mHeaderView);

        mHeaderImageView = (ImageView) mHeaderView
                .findViewById(R.id.pull_to_refresh_image);

        mHeaderProgressBar = (ProgressBar) mHeaderView
                .findViewById(R.id.pull_to_refresh_progress);

        // Zero means no default icon is configured, so the image from the header layout stays.
        if (ViewDefaultSettingManager.refresh_icon_res != 0) {
            mHeaderImageView
                    .setImageResource(ViewDefaultSettingManager.refresh_icon_res);
        }
    }

    private void addHeaderView() {
        // Measured before any layout pass so its height is known for the padding offset in
        // setTotalHeight.
        ViewUtil.measureViewHeight(mHeaderView);
        mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        // Index 0 places the header before the content child.
        addView(mHeaderView, 0);
    }

    public void setHeaderViewBackgroundResource(int headerBackgroundResource) {
        this.mHeaderView.setBackgroundResource(headerBackgroundResource);
    }

    private boolean isAtTop() {
        if (listView != null) {
            // For a list, the top counts as reached when it has no children, or when the first
            // item is position 0 and its top lines up exactly with the top padding; an empty list
            // is therefore at both top and bottom.
            if (listView.getChildCount() > 0
                    && (listView.getFirstVisiblePosition() != 0 || listView
                            .getChildAt(0).getTop()
                            - listView.getPaddingTop() != 0)) {
                return false;
            } else {
                return true;
            }
        } else if (scrollView != null && scrollView.getChildCount() > 0) {
            // A scroll view without a child falls through and is never at top.
            return scrollView.getScrollY() == 0;
        }
        return false;
    }

    private boolean isAtBottom() {
        if (listView != null) {
            // At bottom when the last visible item is the adapter's last one and its bottom plus
            // the bottom padding fits within the list height.
            if (listView.getChildCount() > 0
                    && (listView.getLastVisiblePosition() != listView
                            .getCount() - 1 || listView.getChildAt(
                            listView.getChildCount() - 1).getBottom()
                            + listView.getPaddingBottom() > listView
                            .getHeight())) {
                return false;
            } else {
                return true;
            }
        } else if (scrollView != null && scrollView.getChildCount() > 0) {
            // Either the scroll has reached exactly the end of the child, or the child is no
            // taller than this layout.
            return (scrollView.getScrollY() + scrollView.getHeight()) == scrollView
                    .getChildAt(0).getHeight()
                    || scrollView.getChildAt(0).getHeight() <= getHeight();
        }
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is adopted, and only if no content was set before, for example
        // through setContentView.
        if (getChildCount() > 0 && listView == null && scrollView == null) {
            View childView = getChildAt(0);
            if (childView instanceof AbsListView) {
                listView = (AbsListView) childView;
                setTotalHeight();
            } else if (childView instanceof ScrollView) {
                scrollView = (ScrollView) childView;
                setTotalHeight();
            }
        }
    }

    /**
     * Views that are neither lists nor scroll views are ignored and not added.
     */
    public void setContentView(View childView) {
        if (childView instanceof AbsListView) {
            listView = (AbsListView) childView;
        } else if (childView instanceof ScrollView) {
            scrollView = (ScrollView) childView;
        } else {
            return;
        }
        addView(childView);
        setTotalHeight();
    }

    protected void setTotalHeight() {
        // A header height of 0 marks setup as not yet done, so the header is added and the padding
        // shifted once.
        if (mHeaderViewHeight == 0) {
            addHeaderView();
            // A negative top padding equal to the header height pushes the header above the
            // visible area; with padding 0 and a 60 px header the top padding becomes -60, and the
            // header shows only once the layout scrolls to -60.
            setPadding(getPaddingLeft(), getPaddingTop() - mHeaderViewHeight,
                    getPaddingRight(), getPaddingBottom());
            View child = null;
            if (listView != null) {
                child = listView;
            } else if (scrollView != null) {
                child = scrollView;
            } else {
                return;
            }
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Placing the content below the header is what lets the padding and scroll shifts
            // reveal the header.
            layoutParams.addRule(RelativeLayout.BELOW, mHeaderView.getId());
            child.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        View child = null;
        if (listView != null) {
            child = listView;
        } else if (scrollView != null) {
            child = scrollView;
        } else {
            return;
        }
        // The content takes the full layout height, so it fills the visible area under the hidden
        // header.
        child.getLayoutParams().height = h;
        child.requestLayout();
    }

    /**
     * Drops the content and detector references and removes all children; the Scroller is kept.
     */
    public void onDestory() {
        this.scrollView = null;
        this.listView = null;
        this.gestureDetector = null;
        this.removeAllViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // True only when onScroll took the move as over-scroll; the whole layout then moves to the
        // accumulated offset.
        if (gestureDetector.onTouchEvent(ev)) {
            scrollTo(0, (int) scrollY);
        } else {
            // When not over-scrolled, the child gets the raw event, so its own scrolling and
            // clicks keep working.
            if (getScrollY() == 0) {
                if (scrollView != null) {
                    scrollView.dispatchTouchEvent(ev);
                } else if (listView != null) {
                    // Re-enables the clicks that were switched off while the layout was offset.
                    listView.setClickable(true);
                    try {
                        listView.dispatchTouchEvent(ev);
                    } catch (Exception e) {
                    }
                }
            } else {
                // Once this view is offset, the list gets a single ACTION_CANCEL copy so a pending
                // press or click is cancelled; clickable false stops it from being sent again until
                // scrolling returns to 0.
                if (listView != null && listView.isClickable()) {
                    listView.setClickable(false);
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    try {
                        listView.dispatchTouchEvent(cancelEvent);
                    } catch (Exception e) {
                    }
                    cancelEvent.recycle();
                } else if (scrollView != null) {
                    scrollView.setPressed(false);
                }
            }
        }

        // Runs for every event, whichever branch above handled it.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            onActionMove();
            break;
        case MotionEvent.ACTION_UP:
            onActionUp();
            break;
        }
        // Always consumes the event so this layout keeps receiving the rest of the gesture.
        return true;
    }

    protected void onActionMove() {
        if (refreshable) {
            headerPrepareToRefresh();
        }
    }

    @Override
    public void computeScroll() {
        // Drives the animations started in onActionUp and onHeaderRefreshComplete; each frame
        // applies the current offset and schedules the next.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    protected void onActionUp() {
        // Example with a 60 px header, scrollY -90 and the arrow flipped: the top padding rises by
        // 60, which reveals the header at scroll 0, so the animation starts at -30 and moves 30 to
        // end at 0 without a visible jump.
        if (scrollY != 0) {
            if (refreshable && scrollY < 0 && headerRefreshing()) {
                setPadding(getPaddingLeft(), getPaddingTop()
                        + mHeaderViewHeight, getPaddingRight(),
                        getPaddingBottom());
                mScroller.startScroll(0, (int) scrollY + mHeaderViewHeight, 0,
                        (int) (-scrollY) - mHeaderViewHeight, 400);
            } else {
                // Otherwise the layout springs back from scrollY to 0 over 400 ms.
                mScroller.startScroll(0, (int) scrollY, 0, (int) (-scrollY),
                        400);
            }
            invalidate();
            // Reset so the next gesture starts from 0; the motion continues through the Scroller.
            scrollY = 0;
        }
    }

    private void headerPrepareToRefresh() {
        if (this.mHeaderView == null) {
            return;
        }
        // Reads the view's real scroll offset, not the field of the same name.
        int scrollY = getScrollY();
        // With a 60 px header, a scroll of -60 or less flips the arrow; moving back above that
        // flips it back.
        if (scrollY <= -mHeaderViewHeight) {
            if (mHeaderState == PULL_TO_REFRESH) {
                mHeaderImageView.startAnimation(mFlipAnimation);
                mHeaderState = RELEASE_TO_REFRESH;
            }
        } else if (mHeaderState == RELEASE_TO_REFRESH) {
            mHeaderImageView.startAnimation(mReverseFlipAnimation);
            mHeaderState = PULL_TO_REFRESH;
        }
    }

    private boolean headerRefreshing() {
        // Without a listener the state stays RELEASE_TO_REFRESH and returning false makes
        // onActionUp just spring back.
        if (mHeaderView != null && mHeaderState == RELEASE_TO_REFRESH) {
            if (mOnRefreshListener != null) {
                mHeaderState = REFRESHING;
                this.mHeaderImageView.clearAnimation();
                this.mHeaderImageView.setVisibility(View.INVISIBLE);
                this.mHeaderProgressBar.setVisibility(View.VISIBLE);
                mOnRefreshListener.onHeaderRefresh(this);
                return true;
            }
        }
        return false;
    }

    private boolean onHeaderRefreshComplete() {
        // Returns false when no refresh is running, so extra calls change nothing.
        if (mHeaderState != REFRESHING) {
            return false;
        }
        // Hides the header again by undoing the padding; the scroll then starts at minus the
        // header height, so the content does not jump and slides up to 0.
        setPadding(getPaddingLeft(), getPaddingTop() - mHeaderViewHeight,
                getPaddingRight(), getPaddingBottom());
        mHeaderImageView.setVisibility(View.VISIBLE);
        mHeaderProgressBar.setVisibility(View.INVISIBLE);
        mHeaderState = PULL_TO_REFRESH;

        if (mScroller != null) {
            mScroller.startScroll(0, -mHeaderViewHeight, 0, mHeaderViewHeight, 400);
        }
        invalidate();

        return true;
    }

    @Override
    public boolean refreshComplete() {
        return onHeaderRefreshComplete();
    }

    @Override
    public boolean onDown(MotionEvent e) {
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // Both true means the content fits or is empty, so over-scroll is allowed in either
        // direction.
        boolean ta = isAtTop();
        boolean ba = isAtBottom();
        if (ta && ba) {
            this.scrollY += (distanceY / SPEED);
        } else if (ta && (distanceY < 0 || scrollY < 0)) {
            // don't let the over-scroll cross back past the resting position
            if (scrollY < 0 && scrollY + (distanceY / SPEED) > 0) {
                // Example: scrollY -4 and distanceY 15 give -4 + 5 = 1, so the offset clamps to 0.
                this.scrollY = 0;
            } else {
                this.scrollY += (distanceY / SPEED);
            }
        } else {
            // Away from the top, the move is taken only at the bottom when pulling up or when
            // already offset upward; for example, at the bottom with scrollY 0 and distanceY -5 it
            // returns false and the child scrolls.
            if (!ba || distanceY <= 0 && scrollY <= 0) {
                return false;
            }
            // Clamps at 0 so an upward offset cannot cross into a downward one.
            if (scrollY > 0 && scrollY + (distanceY / SPEED) < 0) {
                this.scrollY = 0;
            } else {
                this.scrollY += (distanceY / SPEED);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.mOnRefreshListener = onRefreshListener;
    }

    public AbsListView getListView() {
        return listView;
    }

    @Override
    public AdapterInterface<?> getAbsAdapter() {
        // This layout provides no adapter.
        return null;
    }

    @Override
    public void showProgress() {
        if (progressBar == null) {
            // Created on first use; draw paints it while it runs.
            progressBar = new MyProgressBar(this);
        }
        progressBar.startAnimation();
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.stopAnimation();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // While running, the progress bar is painted at the current scroll offset so it stays in
        // view, and invalidate repeats the drawing on every frame.
        if (progressBar != null && progressBar.isStart()) {
            progressBar.draw(canvas, 0, getScrollY());
            invalidate();
        }
    }

    @Override
    public void setRefreshIcon(int drawbleId) {
        mHeaderImageView.setImageResource(drawbleId);
    }

    @Override
    public void setRefreshable(boolean refresh) {
        this.refreshable = refresh;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event means the child receives touches only through the forwarding in
        // onTouchEvent.
        return true;
    }
}

/*
 * Adds pull-to-refresh to OverScrollExpandableListView with a DefaultReFreshHeadView as its first
 * header. A pull past the top arrives through onOverScrolled as a negative scrollY and becomes the
 * header's height. Moves and releases reach onMotionMove and onMotionUp; the release animates the
 * inherited mScroller to 0 or to a point that keeps the header in view while a refresh runs.
 * refreshComplete posts this object as a Runnable so the list slides back once the head view
 * reports completion. The Refreshable setters and refresh pass straight through to the head view.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.widget.refresh.DefaultReFreshHeadView;

/**
 * 带刷新功能，可配合{@link OnRefreshListener} 使用
 */
public class ReFreshOverScrollExpandableListView extends OverScrollExpandableListView implements Runnable, Refreshable {
    private DefaultReFreshHeadView refreshHeadView;

    public ReFreshOverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ReFreshOverScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReFreshOverScrollExpandableListView(Context context) {
        super(context);
        init();
    }

    

    private void init() {
        refreshHeadView = new DefaultReFreshHeadView(this);
        // A height of -2 is WRAP_CONTENT, so the header sizes itself; its divider is matched to
        // the list's current one.
        refreshHeadView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, -2));
        refreshHeadView.setDividerHeight(getDividerHeight());
        addHeaderView(refreshHeadView);
    }

    private void setHeadHeight(int scrollY) {
        refreshHeadView.setHeaderHeight(scrollY);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // A pull past the top is shown as header height; the parent keeps the list itself at 0 so
        // content does not move twice (handing it 0 here would close the header at once).
        if (scrollY <= 0) {
            setHeadHeight(-scrollY);
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        } else
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * 设置头部View的背景
     *
     * @param res
     */
    public void setHeaderViewBackgroundResource(int res) {
        refreshHeadView.setBackgroundResource(res);
    }

    @Override
    protected void onMotionMove() {
        refreshHeadView.onMotionMove();
    }

    @Override
    protected final boolean setHeaderHeight(int height) {
        return refreshHeadView.setHeaderHeight(height);
    }

    @Override
    public void setDividerHeight(int height) {
        if (getDividerHeight() != height) {
            super.setDividerHeight(height);
            if (refreshHeadView != null) {// 更新刷新View 的分隔符高度
                refreshHeadView.setDividerHeight(height);
                // Header height is reset after a divider change so the header is measured again;
                // a divider set by the base constructor is applied in init.
                setHeaderHeight(0);
            }
        }
    }

    @Override
    protected final void onMotionUp(int d) {
        mScroller.abortAnimation();
        // d is the offset at release, negative when pulled down. Example: header height 150 and d
        // -300 during a refresh: the scroll of 150 ends at -150, leaving the whole header visible;
        // in any other case it ends at 0. Any running animation is stopped first.
        if (d < -refreshHeadView.getHeaderViewHeight() && refreshHeadView.headerRefreshing()) {
            mScroller.startScroll(0, d,
                    0, -d - refreshHeadView.getHeaderViewHeight(),
                    400);
        } else {
            mScroller.startScroll(0, d,
                    0, -d,
                    400);
        }
        invalidate();
    }

    private void onHeaderRefreshComplete() {
        // Nothing happens while a finger is down or when the list is not pulled past its top.
        if (!inTouch) {
            if (scrollY < 0) {
                mScroller.abortAnimation();
                mScroller.startScroll(0, (int) scrollY,
                        0, -(int) scrollY,
                        400);
                invalidate();
            }
        }
    }

    /**
     * 外部调用刷新{@link OnRefreshListener#onRefresh()}
     */
    public final void refresh() {
        refreshHeadView.refresh();
    }

    @Override
    public final boolean refreshComplete() {
        if (refreshHeadView.refreshComplete()) {
            // The slide back is posted, so it runs on a later turn of the view's message queue
            // rather than inside this call.
            if (mScroller != null) post(this);
            return true;
        }
        return false;
    }

    @Override
    public final void run() {
        onHeaderRefreshComplete();
    }

    @Override
    public void setRefreshable(boolean refreshable) {
        refreshHeadView.setRefreshable(refreshable);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshHeadView.setOnRefreshListener(listener);
    }

    @Override
    public void setRefreshIcon(int resId) {
        refreshHeadView.setRefreshIcon(resId);
    }
}

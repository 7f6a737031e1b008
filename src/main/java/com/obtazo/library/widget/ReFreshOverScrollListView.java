/*
 * Gives OverScrollListView a pull-to-refresh header: a DefaultReFreshHeadView is added as the
 * first header, and the overridden setHeaderHeight and onMotionMove pass sizes and moves to it. On
 * release onMotionUp animates the inherited mScroller back to 0, or only to the header's height
 * while a refresh runs. refreshComplete posts this object to run onHeaderRefreshComplete, which
 * slides the list back if no finger is down.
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
public class ReFreshOverScrollListView extends OverScrollListView implements Runnable, Refreshable {
    private DefaultReFreshHeadView refreshHeadView;

    public ReFreshOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ReFreshOverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReFreshOverScrollListView(Context context, int headerId) {
        // headerId is passed on unchanged to OverScrollListView.
        super(context, headerId);
        init();
    }

    public ReFreshOverScrollListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        refreshHeadView = new DefaultReFreshHeadView(this);
        refreshHeadView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, -2));
        refreshHeadView.setDividerHeight(getDividerHeight());
        addHeaderView(refreshHeadView);
    }

    @Override
    protected final boolean setHeaderHeight(int height) {
        return refreshHeadView.setHeaderHeight(height);
    }

    @Override
    public void setDividerHeight(int height) {
        if (getDividerHeight() != height) {
            super.setDividerHeight(height);
            // refreshHeadView is still null if this runs during the super constructor, before init
            // has created it.
            if (refreshHeadView != null) {
                refreshHeadView.setDividerHeight(height);// 更新刷新View 的分隔符高度
                setHeaderHeight(0);
            }
        }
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
    protected final void onMotionMove() {
        refreshHeadView.onMotionMove();
    }

    @Override
    protected final void onMotionUp(int d) {
        mScroller.abortAnimation();
        // Example: header height 120, released at d -200 during a refresh: the scroll of 80 ends
        // at -120 so the header stays fully visible; in any other case it runs by 200 back to 0.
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
        // Only acts when no finger is down and the list is still pulled above its top; it then
        // slides from scrollY to 0 over 400 ms.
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
            // The slide back is deferred to a later turn of the UI queue; the result is whatever
            // the head view's refreshComplete reported.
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

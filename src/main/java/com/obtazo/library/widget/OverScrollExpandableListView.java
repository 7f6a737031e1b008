/*
 * Extends an expandable list so the user can drag past either end with a damped offset that
 * springs back on release, pins a snapshot of the current group's header at the top, adds padded
 * blank spacers as header and footer, and shows an empty view as a list header. Touch events go
 * through a GestureDetector whose onScroll adds a third of the finger distance to scrollY and
 * passes it to onOverScrolled. On release an OverScroller animates scrollY back to zero through
 * computeScroll. The list's own scroll callbacks reach onScroll(AbsListView…), which corrects the
 * visible range for the blank area, forwards it to the client listener, and picks whether the
 * title is shown, which group it renders and how far the next group pushes it up. draw paints that
 * bitmap and an optional progress bar over the normal drawing, and a DataSetObserver on the
 * adapter resets the cached group and toggles the empty view.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsExpandableListAdapter;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.util.ViewUtil;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OverScrollExpandableListView extends ExpandableListView implements ScrollableView,
        GestureDetector.OnGestureListener, BlankInterface, ListSaveInstanceStateInterface, AbsListView.OnScrollListener {
    /**
     * Divisor applied to finger distance while over-scrolling: a 30-pixel drag changes scrollY by
     * 10.
     */
    private static final short SPEED = 3;
    // 滑动到顶部，二次滑动会产生偏移量，所以用变量记录偏移量
    protected float scrollY;
    /**
     * Group index last rendered into the title bitmap; -1 forces a render on the next onScroll,
     * which is why the data observer resets it.
     */
    protected int lastPosition = -1;
    /**
     * When false, onScroll hides the pinned title and skips all group tracking.
     */
    protected boolean needHoldGroupTitle = true;
    // 分组标题层
    private View groupTitle;// 分组标题View
    protected boolean isGroupTitleShown;// 分组标题View是否显示
    private Bitmap groupTitleBitmap;// 生成的分组标题View的图片
    /**
     * Zero or negative; draw adds it to the title's y so a negative value pushes the title up as
     * the next group approaches.
     */
    protected int translateY;// 分组标题的偏移量

    /**
     * Set on the first gesture-consumed move of a touch so the tap cancellation below runs once
     * per gesture; cleared on ACTION_DOWN.
     */
    private boolean moved;
    // 空白层
    protected int blankHeaderHeight;// 顶部空白层高度
    protected int blankFooterHeight;// 底部空白层高度
    private View blankHeader;// 顶部空白层View
    private View blankFooter;// 底部空白层View
    private boolean isBlankHeaderAdded;// 顶部空白层View是否被添加
    private GestureDetector gestureDetector;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; set in both the intercept and touch
     * handlers.
     */
    protected boolean inTouch;// 是否点在View上
    /**
     * Drives the spring-back animation; while it is running onInterceptTouchEvent claims every
     * event.
     */
    protected OverScroller mScroller;
    /**
     * Client listener: the superclass slot holds this view itself, so setOnScrollListener stores
     * the client here and callbacks are forwarded with corrected values.
     */
    protected AbsListView.OnScrollListener onScrollListener;
    protected MyProgressBar progressBar;// 进度条
    /**
     * Set only when the adapter given to setAdapter is an AbsExpandableListAdapter; title pinning,
     * image-loading control and the empty check depend on it.
     */
    private AbsExpandableListAdapter<?, ?> adapter;
    private View emptyView;// 列表为空时显示的view
    protected boolean isEmptyViewShown;// emptyView是否显示
    protected OnGroupChangedListener onGroupChangedListener;
    /**
     * Each listener gets every event in onTouchEvent before gesture handling; their return values
     * are ignored.
     */
    protected Set<OnTouchListener> onTouchListeners;

    public OverScrollExpandableListView(Context context) {
        super(context);
        this.init(null);
    }

    public OverScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs);
    }

    public OverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(attrs);
    }

    /**
     * Shared by all constructors: turns off fading edges, cache hint and indicators, enables
     * over-scroll, registers with NestedScrollHelper, then builds the gesture detector, scroller
     * and blank header.
     */
    @SuppressWarnings("deprecation")
    private void init(AttributeSet attrs) {
        this.setFadingEdgeLength(0);
        this.setCacheColorHint(0);
        this.setOverScrollMode(ExpandableListView.OVER_SCROLL_ALWAYS);
        this.setGroupIndicator(null);
        this.setChildIndicator(null);
        NestedScrollHelper.register(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.setSelector(R.color.transparent);
        } else {
            this.setDrawSelectorOnTop(true);
        }
        // Makes this view the superclass scroll listener so both scroll callbacks below run; the
        // overridden setOnScrollListener never replaces it.
        super.setOnScrollListener(this);
        this.gestureDetector = new GestureDetector(this.getContext(), this);
        this.mScroller = new OverScroller(this.getContext());
        if (attrs != null) {
            TypedArray a = this.getContext().obtainStyledAttributes(attrs,
                    R.styleable.OverScrollListView);
            // blankHeadHeight from XML sets the initial spacer height, 0 when absent.
            this.blankHeaderHeight = a.getDimensionPixelSize(
                    R.styleable.OverScrollListView_blankHeadHeight, 0);
            a.recycle();
        }
        this.blankHeader = new FrameLayout(this.getContext());
        this.blankHeader.setFocusable(false);
        // Top padding gives the spacer its height; the negative bottom padding subtracts one
        // divider height from it.
        this.blankHeader.setPadding(0, this.blankHeaderHeight, 0, -this.getDividerHeight());
        // Added during construction, so the spacer is the first header and is counted in
        // getHeaderViewsCount.
        this.addHeaderView(this.blankHeader);
        this.isBlankHeaderAdded = true;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Detaches the observer from the previous adapter, the typed field if set or else the
        // superclass adapter; exceptions such as one for an observer that was never registered are
        // ignored.
        if (this.adapter != null) {
            try {
                this.adapter.unregisterDataSetObserver(this.observer);
            } catch (Exception e) {
            }
            this.adapter = null;
        } else if (this.getAdapter() != null) {
            try {
                this.getAdapter().unregisterDataSetObserver(this.observer);
            } catch (Exception e) {
            }
        }
        // Clears the superclass adapter before the typed field is replaced and the new adapter
        // installed.
        super.setAdapter((ExpandableListAdapter) null);
        if (adapter instanceof AbsExpandableListAdapter<?, ?>) {
            this.adapter = (AbsExpandableListAdapter<?, ?>) adapter;
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            // Registered on the adapter passed in, so any ExpandableListAdapter reports changes to
            // the observer, not only typed ones.
            adapter.registerDataSetObserver(this.observer);
        }
    }

    /**
     * 获取listView的adapter
     *
     * @return
     */
    public AbsExpandableListAdapter<?, ?> getAbsAdapter() {
        return this.adapter;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.onScrollListener = l;
    }

    /**
     * Runs on every list scroll and also from setBlankHeaderHeight; besides forwarding, it decides
     * the pinned title's visibility, group and offset.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Nothing to pin without a typed adapter or any rows.
        if (this.adapter == null || totalItemCount == 0) {
            return;
        }
        // 校正firstVisibleItem和visibleItemCount
        float _scrollY = this.scrollY + this.blankHeaderHeight;
        // Rows whose bottom is at or above blankHeaderHeight + scrollY lie under the blank area
        // and are skipped; with blankHeaderHeight 100, scrollY 0 and rows ending at 100 and 180,
        // only the first is skipped, so excessLeft is 1.
        int excessLeft = 0;
        while (excessLeft < visibleItemCount && _scrollY >= this.getChildAt(excessLeft).getBottom())
            excessLeft++;
        // The listener now sees the first row that shows below the blank area.
        firstVisibleItem = firstVisibleItem + excessLeft;
        visibleItemCount = visibleItemCount - excessLeft;

        // 通知监听器
        if (this.onScrollListener != null) {
            this.onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (!needHoldGroupTitle || this.scrollY < 0) {
            // 不固定分组标题或正在下拉时隐藏
            if (this.groupTitleBitmap != null && this.isGroupTitleShown) {
                this.setGroupTitleShow(false);
            }
        } else {
            // 第一个item为分组(判断是否顶住标题)
            int packedPosition = this.getPackedPositionGroup(this
                    .getExpandableListPosition(firstVisibleItem));
            // True when the first row after the headers is group 0 and its top plus scrollY sits
            // exactly at blankHeaderHeight, where the pinned title would be drawn, so the real
            // header is already in place.
            boolean atGroupAtTop = (packedPosition == 0
                    && (firstVisibleItem - this.getHeaderViewsCount()) == 0
                    && this.getChildAt(firstVisibleItem) != null && (this.getChildAt(firstVisibleItem)
                    .getTop()
                    + this.scrollY == this.blankHeaderHeight));
            // Also true when the first corrected row is not a group row and a row remains visible
            // below the blank area: none when nothing was skipped needs one row, after skipping it
            // needs more than one.
            atGroupAtTop = atGroupAtTop
                    || (packedPosition < 0 && ((visibleItemCount > 0 && excessLeft == 0) || (visibleItemCount > 1 && excessLeft > 0)));
            if (atGroupAtTop) {// 滑动至顶
                // 隐藏分组
                if (this.groupTitleBitmap != null && this.isGroupTitleShown) {
                    this.setGroupTitleShow(false);
                }
            } else if (visibleItemCount > 1 && this.getPositionChild(firstVisibleItem) == -1
                    && this.getPositionChild(firstVisibleItem + 1) == -1) {
                // 前两项都是分组
                // 隐藏
                if (this.groupTitleBitmap != null && this.isGroupTitleShown
                        && ((visibleItemCount > 0 && excessLeft == 0)
                        || (visibleItemCount > 1 && excessLeft > 0))) {
                    this.setGroupTitleShow(false);
                }
            } else if (visibleItemCount > 0) {
                // 显示分组
                if (this.groupTitleBitmap != null && !this.isGroupTitleShown) {
                    this.setGroupTitleShow(true);
                }
                // Renders only when the top group changes; -1 never renders.
                if (packedPosition != -1 && lastPosition != packedPosition) {
                    lastPosition = packedPosition;
                    this.changeGroupTitle(packedPosition);
                }
                if (this.groupTitleBitmap != null) {
                    // 获取下一个分组
                    View view2 = null;
                    // The next group's flat position becomes a child index by subtracting the
                    // corrected firstVisibleItem and adding excessLeft back; view2 stays null for
                    // the last group or when that group is off screen.
                    if (packedPosition < adapter.getGroupCount() - 1) {
                        int _packedPosition = this.getFlatListPosition(this
                                .getPackedPositionForGroup(packedPosition + 1));
                        view2 = this.getChildAt(_packedPosition - firstVisibleItem + excessLeft);
                    }

                    if (view2 != null) {// 下一个分组
                        // Distance from the title's resting place to the next group. With bitmap
                        // height 60, blankHeaderHeight 100, getScrollY 0 and a next-group top of
                        // 140, top is 40, below 60 and above 0, so translateY becomes 40 − 60 =
                        // −20 and the title's bottom meets the next group.
                        int top = view2.getTop() - getScrollY() - this.blankHeaderHeight;
                        if (top < this.groupTitleBitmap.getHeight()) {
                            if (top > 0) {
                                top = top - this.groupTitleBitmap.getHeight();
                                if (getScrollY() > 0 && this.translateY == 0
                                        && top != this.blankHeaderHeight) {
                                    this.changeGroupTitle(packedPosition);
                                }
                                this.scrollGroupTitle(top);
                                return;
                            } else {
                                // Once the next group reaches the title's top, a leftover offset
                                // is cleared and the current group rendered again; returning skips
                                // the reset below.
                                if (this.translateY != 0) {
                                    this.changeGroupTitle(packedPosition);
                                    this.scrollGroupTitle(0);
                                }
                                return;
                            }
                        }
                    }
                    // Next group absent or far enough down: the title rests at offset 0.
                    this.scrollGroupTitle(0);
                }
            }
        }
    }

    /**
     * Only flips the flag; draw reads it on the next pass.
     */
    private void setGroupTitleShow(boolean show) {
        this.isGroupTitleShown = show;
    }

    /**
     * 获取view类型的position
     *
     * @param position
     * @return
     */
    private int getPositionChild(int position) {
        // Child index within its group for a flat position, -1 for a group row or a row outside
        // the groups.
        return ExpandableListView.getPackedPositionChild(this.getExpandableListPosition(position));
    }

    /**
     * 刷新分组标题层
     *
     * @param groupPosition
     */
    private void changeGroupTitle(int groupPosition) {
        // Indexes at or past the group count are ignored.
        if (groupPosition < this.adapter.getGroupCount()) {
            // The listener hears every change except the first render of group 0, made while no
            // bitmap exists yet.
            if (this.onGroupChangedListener != null
                    && (this.groupTitleBitmap != null || groupPosition != 0)) {
                this.onGroupChangedListener.onGroupdChange(this, groupPosition);
            }
            // The previous title view is passed as convertView for reuse, with the group drawn as
            // expanded.
            this.groupTitle = this.adapter.getGroupView(groupPosition, true, this.groupTitle, this);
            if (this.groupTitle != null) {
                ViewUtil.measureViewHeight(this.groupTitle);
                // The title is never attached, so it is measured and laid out by hand at the
                // list's width before it can draw.
                this.groupTitle.layout(0, 0, this.getWidth(), this.groupTitle.getMeasuredHeight());
                // 生成该View对应的bitmap

                boolean isDrawing = this.groupTitle.isDrawingCacheEnabled();
                // The drawing cache is enabled only for this snapshot and its previous state
                // restored; the ARGB_8888 copy keeps the bitmap independent of the cache.
                this.groupTitle.setDrawingCacheEnabled(true);
                this.groupTitle.buildDrawingCache();
                this.groupTitleBitmap = this.groupTitle.getDrawingCache().copy(
                        Bitmap.Config.ARGB_8888, false);
                this.groupTitle.setDrawingCacheEnabled(isDrawing);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is locked during touch scroll and fling and unlocked on idle with the
        // visible range; these positions include headers, unlike the data observer's.
        if (this.adapter != null) {
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_FLING:
                    this.adapter.lockLoadingImageThreadWhenScrolling();
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE:
                    this.adapter.unlockloadingImageThread(this.getFirstVisiblePosition(),
                            this.getLastVisiblePosition());
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    this.adapter.lockLoadingImageThreadWhenScrolling();
                    break;
            }
        }
        if (this.onScrollListener != null) {
            this.onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * 设置分组标题偏移量
     *
     * @param y
     */
    private void scrollGroupTitle(int y) {
        this.translateY = y;
    }

    /**
     * 显示进度条
     */
    public void showProgress() {
        // Created on first use; hideProgress before that does nothing.
        if (this.progressBar == null) {
            this.progressBar = new MyProgressBar(this);
        }
        this.progressBar.startAnimation();
    }

    /**
     * 隐藏进度条
     */
    public void hideProgress() {
        if (this.progressBar != null) {
            this.progressBar.stopAnimation();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the list at translateY + getScrollY() + blankHeaderHeight, just below the
        // blank area and moving with the list's scroll.
        if (this.groupTitleBitmap != null && this.isGroupTitleShown) {
            canvas.drawBitmap(this.groupTitleBitmap, 0, this.translateY + this.getScrollY()
                    + this.blankHeaderHeight, null);
        }
        // 绘制进度条
        if (this.progressBar != null && this.progressBar.isStart()) {
            this.progressBar.draw(canvas, 0, this.getScrollY());
            // Invalidating each frame keeps the progress animation running until stopAnimation
            // makes isStart false.
            this.invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the empty view as tall as the list minus both blank areas: h 800 with blanks 100
        // and 50 gives 650; a WRAP_CONTENT height is left alone.
        if (this.emptyView == null) {
            return;
        }

        if (this.emptyView.getLayoutParams() == null) {
            this.emptyView
                    .setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h
                            - this.blankHeaderHeight - this.blankFooterHeight));
        } else {
            ViewGroup.LayoutParams lp = this.emptyView.getLayoutParams();
            if (lp.height != LayoutParams.WRAP_CONTENT) {
                lp.height = h - this.blankHeaderHeight - this.blankFooterHeight;
                this.emptyView.requestLayout();
            }
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.inTouch = false;
                break;
            case MotionEvent.ACTION_DOWN:
                this.inTouch = true;
                this.moved = false;
                break;
        }
        // While spring-back runs every event is intercepted, so children get none; otherwise
        // events not intercepted also reach onTouchEvent so the gesture detector sees drags that
        // start over children.
        if (this.mScroller.isFinished()) {
            intercepted = super.onInterceptTouchEvent(ev);
            if (!intercepted) {
                onTouchEvent(ev);
            }
        } else {
            intercepted = true;
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.onTouchListeners != null) {
            for (OnTouchListener l : this.onTouchListeners) {
                l.onTouch(this, ev);
            }
        }
        // True when the gesture detector consumed the event; onScroll returns true only once an
        // over-scroll offset is applied.
        boolean r = this.gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.inTouch = false;
                // Releasing with an offset starts the animation back to zero.
                if (this.scrollY != 0) {
                    this.onMotionUp((int) this.scrollY);
                    this.invalidate();
                }

                if (getParent() != null) {
                    // Lets the parent intercept again after onScroll blocked it during a drag.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                break;
            case MotionEvent.ACTION_DOWN:
                this.inTouch = true;
                this.moved = false;

                break;

            case MotionEvent.ACTION_MOVE:
                // Moves that produced no over-scroll get no further handling here.
                if (!r) {
                    break;
                }
                onMotionMove();
                if (!this.moved) {
                    this.moved = true;
                    // On the first over-scroll move, the list's pending tap and long-press
                    // callbacks are removed through AbsListView fields so the drag fires no click,
                    // and mTouchMode is written; a missing field only prints a stack trace.
                    try {
                        Field mPendingCheckForTapF = AbsListView.class
                                .getDeclaredField("mPendingCheckForTap");
                        mPendingCheckForTapF.setAccessible(true);
                        this.removeCallbacks((Runnable) mPendingCheckForTapF.get(this));

                        Field mPendingCheckForLongPressF = AbsListView.class
                                .getDeclaredField("mPendingCheckForLongPress");
                        mPendingCheckForLongPressF.setAccessible(true);
                        this.removeCallbacks((Runnable) mPendingCheckForLongPressF.get(this));

                        Field mTouchModeF = AbsListView.class.getDeclaredField("mTouchMode");
                        mTouchModeF.setAccessible(true);
                        mTouchModeF.set(this, 5);

                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    // Clears the pressed state of the first pressed child so no row stays
                    // highlighted during the drag.
                    final int childCount = this.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        final View child = this.getChildAt(i);
                        if (child.isPressed()) {
                            child.setPressed(false);
                            break;
                        }
                    }
                }

                break;
        }

        // While an offset exists the superclass never sees the event, so the rows do not scroll
        // along with the drag.
        if (this.scrollY == 0) {
            return super.onTouchEvent(ev);
        } else {
            return true;
        }
    }

    protected void onMotionUp(int currentScrollY) {
        // Animates from currentScrollY to 0 over 400 ms; subclasses may override the spring-back.
        mScroller.startScroll(0, currentScrollY, 0, -currentScrollY, 400);
    }

    @Override
    public void computeScroll() {
        // Feeds each animation step into onOverScrolled and schedules the next frame until the
        // scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollY = mScroller.getCurrY();
            onOverScrolled(0, (int) scrollY, false, false);
            postInvalidate();
        }
    }

    @Override
    public void addHeaderView(View v) {
        // Headers added without data default to non-selectable.
        this.addHeaderView(v, null, false);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // When the empty view is shown it is removed, v added, and the empty view re-added so it
        // stays the last header.
        if (v != this.emptyView) {
            boolean b = this.emptyView != null && this.isEmptyViewShown;
            if (b) {
                this.removeHeaderView(this.emptyView);
            }
            super.addHeaderView(v, data, isSelectable);
            if (b) {
                super.addHeaderView(this.emptyView, data, isSelectable);
            }
        } else {
            super.addHeaderView(v, data, isSelectable);
        }
    }

    @Override
    public void addFooterView(View v) {
        // Footers added without data default to non-selectable.
        this.addFooterView(v, null, false);
    }

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Forces the pinned title to render again after any data change.
            OverScrollExpandableListView.this.lastPosition = -1;
            if (OverScrollExpandableListView.this.adapter != null
                    && !OverScrollExpandableListView.this.adapter.isEmpty()) {
                // The image-loading range is turned into adapter positions by subtracting the
                // header count.
                int headerViewsCount = OverScrollExpandableListView.this.getHeaderViewsCount();
                OverScrollExpandableListView.this.adapter.unlockloadingImageThread(
                        OverScrollExpandableListView.this.getFirstVisiblePosition() - headerViewsCount,
                        OverScrollExpandableListView.this.getLastVisiblePosition()
                                - headerViewsCount);
                OverScrollExpandableListView.this.hideEmptyView();
            } else if (OverScrollExpandableListView.this.adapter == null
                    && OverScrollExpandableListView.this.getAdapter() != null
                    && OverScrollExpandableListView.this.getAdapter().getCount()
                            - OverScrollExpandableListView.this.getHeaderViewsCount()
                            - OverScrollExpandableListView.this.getFooterViewsCount() > 0) {
                OverScrollExpandableListView.this.hideEmptyView();
            } else {
                // Empty data shows the empty view and hides the pinned title.
                OverScrollExpandableListView.this.showEmptyView();
                if (OverScrollExpandableListView.this.groupTitleBitmap != null
                        && OverScrollExpandableListView.this.isGroupTitleShown) {
                    // 隐藏
                    OverScrollExpandableListView.this.setGroupTitleShow(false);
                }
            }
        }
    };

    @Override
    public boolean onDown(MotionEvent ev) {
        // A new touch stops the spring-back where it is, so the user can catch the list
        // mid-return.
        mScroller.abortAnimation();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up. At the top, a 30-pixel downward drag
        // gives −30 and scrollY −10; the clamps stop one drag from crossing zero into the other
        // end.
        boolean yScrollEnable = isAtTop();
        boolean yScrollEnablex = isAtBottom();

        if (yScrollEnable && yScrollEnablex) {
            // 同时在顶部和底部，两个方向都可拉动
            this.scrollY += distanceY / SPEED;
        } else if ((yScrollEnable && distanceY < 0) || scrollY < 0) {
            // 在顶部向下滚动，或者已经在下方拉着列表，拦截
            this.scrollY += distanceY / SPEED;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        } else if ((yScrollEnablex && distanceY > 0) || scrollY > 0) {
            // 在底部向上滚动，或者已经在上方拉着列表，拦截
            this.scrollY += distanceY / SPEED;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        } else {
            return false;
        }

        mScroller.abortAnimation();
        onOverScrolled(0, (int) this.scrollY, false, false);
        // Offsets of 3 pixels or less leave the parent free to intercept.
        if (Math.abs(this.scrollY) <= 3) {
            return true;
        }

        if (getParent() != null) {
            // Larger offsets keep the parent from intercepting until release.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Callback fired from changeGroupTitle when the pinned title switches to another group.
     */
    public interface OnGroupChangedListener {
        /**
         * 切换成partent指定的group
         *
         * @param partent
         * @param group
         */
        void onGroupdChange(OverScrollExpandableListView partent, int group);
    }

    /**
     * Hook run for each move consumed as an over-scroll; empty here.
     */
    protected void onMotionMove() {
    }

    /**
     * True when the first adapter row is shown with its top at or below the top padding.
     */
    protected final boolean isAtTop() {
        return this.getChildCount() > 0
                && this.getFirstVisiblePosition() == 0
                && (this.getChildAt(0).getTop()
                - this.getPaddingTop()) >= 0;
    }

    /**
     * True when the last row is shown with its bottom plus bottom padding inside the view.
     */
    protected final boolean isAtBottom() {
        return this.getChildCount() > 0
                && this.getLastVisiblePosition() == this.getCount() - 1
                && (this.getChildAt(this.getChildCount() - 1).getBottom() + this.getPaddingBottom()) <= this
                .getHeight();
    }

    /**
     * Returning true tells onOverScrolled that the subclass absorbed the pull; this base version
     * never does.
     */
    protected boolean setHeaderHeight(int headerHeight) {
        return false;
    }

    protected boolean setFooterHeight(int footerHeight) {
        return false;
    }

    @Override
    public final void setSelectedGroup(int groupPosition) {
        // Puts the group row just below the blank area.
        int _groupPosition = this.getFlatListPosition(ExpandableListView
                .getPackedPositionForGroup(groupPosition));
        int top = this.blankHeaderHeight;
        this.setSelectionFromTop(_groupPosition, top);
    }

    @Override
    public boolean setSelectedChild(int groupPosition, int childPosition,
                                    boolean shouldExpandGroup) {
        boolean result = false;
        // A child of a collapsed group has no flat position until the group is expanded.
        if (!this.isGroupExpanded(groupPosition)) {
            if (!shouldExpandGroup) {
                return result;
            }
            this.expandGroup(groupPosition);
        }
        int childPosition_ = this.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
                groupPosition, childPosition));
        // The child lands below the blank area plus the title's height, so the pinned title does
        // not cover it.
        int top = this.blankHeaderHeight;
        if (this.groupTitle != null) {
            top += this.groupTitle.getHeight();
        }
        this.setSelectionFromTop(childPosition_, top);
        result = true;
        return result;
    }

    public final int getBlankHeaderHeight() {
        return this.blankHeaderHeight;
    }

    public final void setBlankHeaderHeight(int blankHeaderHeight) {
        // Updates spacer padding; the re-add block below runs only when the spacer is not a
        // header, removing existing headers and adding them back after it so it comes first.
        this.blankHeaderHeight = blankHeaderHeight;
        this.blankHeader.setPadding(0, blankHeaderHeight, 0, -this.getDividerHeight());
        if (blankHeaderHeight > 0 && !this.isBlankHeaderAdded) {
            List<FixedViewInfo> headerViewInfos = null;
            if (this.getHeaderViewsCount() > 0) {
                headerViewInfos = this.getHeaderViewInfos();
            }
            if (headerViewInfos != null) {
                for (FixedViewInfo view : headerViewInfos) {
                    this.removeHeaderView(view.view);
                }
            }
            this.addHeaderView(this.blankHeader);
            if (headerViewInfos != null) {
                for (FixedViewInfo view : headerViewInfos) {
                    this.addHeaderView(view.view);
                }
            }
        }
        // Reruns the title logic so the pinned title follows the new height.
        this.onScroll(this, this.getFirstVisiblePosition(), this.getChildCount(), this.getCount());
    }

    @SuppressWarnings("unchecked")
    protected List<FixedViewInfo> getHeaderViewInfos() {
        try {
            // Reads the mHeaderViewInfos field declared on the runtime class; any Throwable is
            // printed and null returned.
            Field mHeaderViewInfosF = this.getClass().getDeclaredField("mHeaderViewInfos");
            mHeaderViewInfosF.setAccessible(true);
            return (List<FixedViewInfo>) mHeaderViewInfosF.get(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public final int getBlankFooterHeight() {
        return this.blankFooterHeight;
    }

    public final void setBlankFooterHeight(int blankFooterHeight) {
        this.blankFooterHeight = blankFooterHeight;

        // Created and added on first call; later calls only change its padding.
        if (this.blankFooter == null) {
            this.blankFooter = new FrameLayout(this.getContext());
            this.addFooterView(this.blankFooter);
        }
        this.blankFooter.setPadding(0, blankFooterHeight, 0, 0);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // At rest both hooks reset to 0. With scrollY −40, setHeaderHeight(40) is tried; if it
        // returns true the superclass gets 0 and the list does not shift.
        if (scrollY == 0) {
            // 回归初始位置
            this.setHeaderHeight(0);
            this.setFooterHeight(0);
        } else if (scrollY < 0 && this.setHeaderHeight(-scrollY) || scrollY > 0
                && this.setFooterHeight(scrollY)) {
            super.onOverScrolled(scrollX, 0, clampedX, clampedY);
            return;
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    private void showEmptyView() {
        // Marks the empty view shown and gives it the list's height minus both blank areas when it
        // has no layout params yet.
        if (this.emptyView != null && !this.isEmptyViewShown) {
            this.isEmptyViewShown = true;
            if (this.emptyView.getLayoutParams() == null) {
                if (this.getHeight() == 0) {
                    // 添加监听器
                    this.getViewTreeObserver()
                            .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    if (OverScrollExpandableListView.this.getHeight() == 0) {
                                        // Returning true lets drawing go on while the height is
                                        // still 0.
                                        return true;
                                    } else {
                                        OverScrollExpandableListView.this.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                        OverScrollExpandableListView.this.emptyView
                                                .setLayoutParams(new LayoutParams(
                                                        LayoutParams.MATCH_PARENT,
                                                        OverScrollExpandableListView.this
                                                                .getHeight()
                                                                - OverScrollExpandableListView.this.blankHeaderHeight
                                                                - OverScrollExpandableListView.this.blankFooterHeight));
                                        // Returning false cancels this draw so the next one uses
                                        // the new layout params.
                                        return false;
                                    }
                                }
                            });
                } else {
                    this.emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            this.getHeight() - this.blankHeaderHeight - this.blankFooterHeight));
                }
            }
            // Added as the last header, below the blank spacer and any other headers.
            this.addHeaderView(this.emptyView);
        }
    }

    private void hideEmptyView() {
        // The flag is cleared only when removal succeeds.
        if (this.emptyView != null && this.isEmptyViewShown
                && this.removeHeaderView(this.emptyView)) {
            this.isEmptyViewShown = false;
        }
    }

    @Override
    public void setEmptyView(View emptyView) {
        // A view with no parent or with this list as parent is shown as a header; one held by
        // another parent goes to the standard empty-view handling.
        if (emptyView == null || emptyView.getParent() == null || emptyView.getParent() == this) {
            if (this.emptyView != emptyView) {
                this.hideEmptyView();
                this.emptyView = emptyView;
                // Shown at once when there is no typed adapter or it is empty.
                if (this.adapter == null || this.adapter.isEmpty()) {
                    this.showEmptyView();
                }
            }
        } else {
            super.setEmptyView(emptyView);
        }
    }

    @Override
    public View getEmptyView() {
        return this.emptyView;
    }

    public void setOnGroupChangedListener(OnGroupChangedListener onGroupChangedListener) {
        this.onGroupChangedListener = onGroupChangedListener;
    }

    @Override
    public void addOnTouchListener(OnTouchListener l) {
        if (this.onTouchListeners == null) {
            // A HashSet, so adding the same listener twice has no effect.
            this.onTouchListeners = new HashSet<>();
        }
        this.onTouchListeners.add(l);
    }

    @Override
    public View getView() {
        // The list itself serves as the ScrollableView's view.
        return this;
    }
}

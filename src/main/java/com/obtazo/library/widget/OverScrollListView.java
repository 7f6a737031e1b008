/*
 * Adds a rubber-band overscroll to ListView. While the list sits at its top or bottom edge, the
 * gesture detector's onScroll adds a damped drag offset to scrollY and applies it through
 * onOverScrolled. On release, an OverScroller animates the offset back to zero, frame by frame,
 * through computeScroll. The view also keeps blank padding rows as a header and footer, and
 * inserts the empty view as the last header row while the adapter's DataSetObserver reports no
 * items. Item click positions are shifted by the header count, and reflection into private
 * AbsListView fields is used to cancel taps during a drag and to stop flings.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.AdapterViewInterface;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ResizeChangeInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OverScrollListView extends ListView implements ScrollableView, AdapterViewInterface, BlankInterface,
		AbsListView.OnScrollListener, GestureDetector.OnGestureListener, ResizeChangeInterface,
		ListSaveInstanceStateInterface {

	/**
	 * Damping divisor for the drag offset: a 30px finger move at an edge changes scrollY by 10px.
	 */
	private static final short SPEED = 3;

	public interface OnSingleTapUpInNoItemListener {
		boolean onSingleTapUpInNoItem(MotionEvent e);
	}
	public interface OnSingleTapUpListener {
		boolean onSingleTapUp(MotionEvent e);
	}

	private GestureDetector gestureDetector;

	/**
	 * Overscroll offset in pixels: negative when pulled down past the top, positive when pushed up
	 * past the bottom, zero at rest. It is a float so that small damped steps such as 1/3 px add
	 * up instead of truncating to zero.
	 */
	protected float scrollY;

	protected boolean inTouch;

	/**
	 * Set by the first consumed edge drag of a gesture, so the tap cancelling in onTouchEvent runs
	 * once per gesture.
	 */
	protected boolean moved;

	protected OverScroller mScroller;
	private int scrollState;
	private AbsAdapter<?> adapter;
	/**
	 * When false, scroll-state changes no longer lock or unlock the AbsAdapter's image loading.
	 */
	protected boolean needParentOnScrollListener = true;

	/**
	 * True while emptyView is attached as a header row.
	 */
	protected boolean isEmptyViewShown;
	private int blankHeaderHeight;
	private int blankFooterHeight;
	private View blankHeader;
	private View blankFooter;
	private View emptyView;
	private OnSizeChangedListener onSizeChangedListener;
	private OnClickListener onClickListener;
	private OnScrollListener onScrollListener;
	private OnSingleTapUpListener onSingleTapUpListener;
	private OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener;
	private Set<OnTouchListener> onTouchListeners;
	protected MyProgressBar progressBar;
	/**
	 * Reflective handles on private AbsListView fields; they stay null if the lookup in init
	 * failed, and later uses catch the resulting exception.
	 */
	private Field mPendingCheckForTap;
	private Field mPendingCheckForLongPress;
	private Field mTouchMode;
	private int max_height;
	private Parcelable state;

	// Shows or hides the empty view depending on the adapter's content
	private final DataSetObserver observer = new DataSetObserver() {

		@Override
		public void onChanged() {
			// For an AbsAdapter, a non-empty change also unlocks image loading for the visible
			// rows, converted to adapter positions by subtracting the header count.
			if (adapter != null) {
				if (!adapter.isEmpty()) {
					int headerCount = getHeaderViewsCount();
					adapter.unlockloadingImageThread(getFirstVisiblePosition() - headerCount, getLastVisiblePosition()
							- headerCount);
					hideEmptyView();
					return;
				}
			} else if (getAdapter() != null
					&& getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount() > 0) {
				hideEmptyView();
				return;
			}
			showEmptyView();
		}
	};

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public OverScrollListView(Context context) {
		super(context);
		init(null);
	}

	public OverScrollListView(Context context, int blankHeaderHeight) {
		super(context);
		// Set before init so the blank header is padded with this height; init(null) reads no
		// attributes and keeps it.
		this.blankHeaderHeight = blankHeaderHeight;
		init(null);
	}

	private void init(AttributeSet attrs) {
		setFadingEdgeLength(0);
		setCacheColorHint(0);
		setOverScrollMode(OVER_SCROLL_ALWAYS);

		NestedScrollHelper.register(this);

		if (Build.VERSION.SDK_INT > 19) {
			setDrawSelectorOnTop(true);
		} else {
			setSelector(R.color.transparent);
		}
		// The overridden setOnScrollListener only stores an outside listener, so the super call
		// keeps this view as the real listener, which forwards events.
		super.setOnScrollListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.OverScrollListView);
			blankHeaderHeight = ta.getDimensionPixelSize(R.styleable.OverScrollListView_blankHeadHeight, 0);
			ta.recycle();
		}

		// Added first, so the blank header is always header index 0. Its negative bottom padding
		// takes back the divider height, so the header and its divider together take
		// blankHeaderHeight.
		blankHeader = new FrameLayout(getContext());
		blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
		addHeaderView(blankHeader);
		try {
			mPendingCheckForTap = AbsListView.class.getDeclaredField("mPendingCheckForTap");
			mPendingCheckForTap.setAccessible(true);
			mPendingCheckForLongPress = AbsListView.class.getDeclaredField("mPendingCheckForLongPress");
			mPendingCheckForLongPress.setAccessible(true);
			mTouchMode = AbsListView.class.getDeclaredField("mTouchMode");
			mTouchMode.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the progress animation before the view leaves the window.
		hideProgress();
		super.onDetachedFromWindow();
	}

	public void showProgress() {
		if (progressBar == null) {
			progressBar = new MyProgressBar(this);
		}
		progressBar.startAnimation();

	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.stopAnimation();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// While the bar runs, it is drawn at the current scroll offset and invalidate() schedules
		// the next frame, so redrawing continues until the bar stops.
		if (progressBar != null && progressBar.isStart()) {
			progressBar.draw(canvas, 0, getScrollY());
			invalidate();
		}

	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// An offset of zero resets both hooks. Otherwise the hook for the stretched edge gets the
		// positive amount; if it returns true it has taken the overscroll, and the view itself is
		// scrolled to 0. For example, scrollY -12 calls setHeaderHeight(12); the base hook returns
		// false, so the view scrolls by -12 and the content shifts down 12px.
		if (scrollY == 0) {
			setHeaderHeight(0);
			setFooterHeight(0);
		} else {
			if (scrollY < 0 && setHeaderHeight(-scrollY) || scrollY > 0 && setFooterHeight(scrollY)) {
				super.onOverScrolled(scrollX, 0, clampedX, clampedY);
				return;
			}
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	/**
	 * Hook for subclasses: return true to take a bottom overscroll of scrollY pixels instead of
	 * shifting the view.
	 */
	protected boolean setFooterHeight(int scrollY) {
		return false;
	}

	/**
	 * Hook for subclasses: return true to take a top overscroll of scrollY pixels instead of
	 * shifting the view.
	 */
	protected boolean setHeaderHeight(int scrollY) {
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The empty view fills the height left by the blank rows: h=800 with a 100px header and no
		// footer gives 700. A WRAP_CONTENT height is left alone.
		if (emptyView != null) {
			if (emptyView.getLayoutParams() == null) {
				emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h - blankHeaderHeight
						- blankFooterHeight));
			} else {
				ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
				if (lp.height != LayoutParams.WRAP_CONTENT) {
					lp.height = h - blankHeaderHeight - blankFooterHeight;
					emptyView.requestLayout();
				}
			}
		}
		// Heights above max_height are clamped by relayout, and the size listener is only told
		// about sizes that were not clamped.
		if (max_height > 0 && h > max_height) {
			getLayoutParams().height = max_height;
			requestLayout();
		} else if (onSizeChangedListener != null) {
			onSizeChangedListener.sizeChanged(this, w, h, oldw, oldh);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			moved = false;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			inTouch = false;
			break;
		}
		// While the bounce-back animation runs, every event is intercepted so children cannot
		// disturb it.
		if (!mScroller.isFinished()) {
			return true;
		}
		boolean intercept = super.onInterceptTouchEvent(ev);
		// Events that are not intercepted are still fed to onTouchEvent, so the gesture detector
		// sees the whole gesture, including the DOWN that children receive.
		if (!intercept) {
			onTouchEvent(ev);
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (onTouchListeners != null) {
			for (OnTouchListener onTouchListener : onTouchListeners) {
				onTouchListener.onTouch(this, ev);
			}
		}
		boolean result = gestureDetector.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			moved = false;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			inTouch = false;
			// Offsets under one pixel are dropped: scrollY -0.6 becomes 0 and no animation starts.
			// Any larger offset springs back from its integer value.
			if (scrollY != 0) {
				if ((int) scrollY == 0) {
					scrollY = 0;
				}
				onMotionUp((int) scrollY);
			}

			// Lets ancestors intercept again; onScroll blocked them once the offset passed 3px.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// result is true only when onScroll consumed the move as an edge drag.
			if (result) {
				onMotionMove();
				if (!moved) {
					moved = true;
					// cancel pending tap and long-press so the drag does not trigger an item click
					if (getHandler() != null) {
						try {
							getHandler().removeCallbacks((Runnable) mPendingCheckForTap.get(this));
							getHandler().removeCallbacks((Runnable) mPendingCheckForLongPress.get(this));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					int childCount = getChildCount();
					// Only one child can be pressed, so the loop stops at the first one.
					for (int i = 0; i < childCount; i++) {
						View child = getChildAt(i);
						if (child.isPressed()) {
							child.setPressed(false);
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		// While an offset exists, the event is consumed without passing it to ListView, so the
		// rows do not scroll during the stretch.
		if (scrollY != 0) {
			return true;
		} else {
			return super.onTouchEvent(ev);
		}
	}

	private void setTouchMode(int touchMode) {
		try {
			mTouchMode.set(this, touchMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean atTop = isAtTop();
		boolean atBottom = isAtBottom();
		if (atTop && atBottom) {
			scrollY += distanceY / SPEED;
		} else if (atTop && (distanceY < 0) || scrollY < 0) {
			scrollY += distanceY / SPEED;
			if (scrollY > 0) {
				scrollY = 0;
			}
		} else if (atBottom && distanceY > 0 || scrollY > 0) {
			scrollY += distanceY / SPEED;
			if (scrollY < 0) {
				scrollY = 0;
			}
		} else {
			return false;
		}
		mScroller.abortAnimation();
		onOverScrolled(0, (int) scrollY, false, false);
		// Past 3px, the drag is claimed so scrolling parents do not steal it.
		if (Math.abs(scrollY) > 3 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch stops the running bounce-back at its current offset.
		mScroller.abortAnimation();
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The click listener fires on every single tap, on a row or not, because
		// setOnClickListener only stores it here.
		if (onClickListener != null) {
			onClickListener.onClick(OverScrollListView.this);
		}
		boolean result = false;
		if (onSingleTapUpListener != null) {
			result = onSingleTapUpListener.onSingleTapUp(e);
		}
		// A true result from the tap-up listener suppresses the no-item listener. pointToPosition
		// below 0 means the tap hit no row, for example the space below the last item.
		if (!result) {
			if (onSingleTapUpInNoItemListener != null && pointToPosition((int) e.getX(), (int) e.getY()) < 0) {
				onSingleTapUpInNoItemListener.onSingleTapUpInNoItem(e);
			}
		}
		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning false leaves flings to ListView.
		return false;
	}

	protected boolean isAtTop() {
		// True only when the first row is fully shown below the top padding; false with no
		// children.
		return getChildCount() > 0 && getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() - getPaddingTop() >= 0;
	}

	protected boolean isAtBottom() {
		// getCount() includes header and footer rows, so the last position here may be the blank
		// footer.
		return getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() <= getHeight();
	}

	protected void onMotionUp(int y) {

		if (y != 0) {
			// Animates from y back to 0 over 400ms: y=-60 gives startScroll(0, -60, 0, 60).
			// computeScroll applies each step.
			mScroller.startScroll(0, y, 0, -y, 400);
			invalidate();
		}
	}

	protected void onMotionMove() {

	}


	@Override
	public void computeScroll() {

		// Each frame while the animation runs, the scroller's Y becomes the offset and is applied.
		// postInvalidate asks for the next frame until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollY = (mScroller.getCurrY());
			onOverScrolled(0, (int) scrollY, false, false);
			postInvalidate();
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions are given to the listener with the header count subtracted, so index 0
				// is the first adapter item. With only the blank header, ListView position 1
				// becomes 0; header rows give negative positions.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return listener.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public AbsAdapter<?> getAbsAdapter() {
		return adapter;
	}

	public void stopFling() {
		// Ends both the bounce-back and ListView's own fling runnable, which is reached by
		// reflection; reflection failures are ignored.
		mScroller.abortAnimation();
		try {
			Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
			f.setAccessible(true);
			Method m2 = f.getType().getDeclaredMethod("endFling");
			m2.setAccessible(true);
			m2.invoke(f.get(this));
		} catch (Exception e) {
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Idle unlocks image loading for the visible adapter range; touch scrolling and flinging
		// lock it. The outside listener is notified either way.
		if (adapter != null && needParentOnScrollListener) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				int headerCount = getHeaderViewsCount();
				adapter.unlockloadingImageThread(getFirstVisiblePosition() - headerCount, getLastVisiblePosition()
						- headerCount);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			default:
				break;
			}
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaches the observer from the previous adapter, whether it was kept as an AbsAdapter or
		// only reachable through getAdapter().
		if (this.adapter != null) {
			try {
				this.adapter.unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
			this.adapter = null;
		} else if (getAdapter() != null) {
			try {
				getAdapter().unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
		}
		super.setAdapter(null);
		// Only AbsAdapter instances are kept in the field; for other adapters it stays null, and
		// the observer counts rows through getAdapter().
		if (adapter instanceof AbsAdapter<?>) {
			this.adapter = (AbsAdapter<?>) adapter;
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);

		}
	}

	@Override
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		onSizeChangedListener = listener;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	/**
	 * @param onSingleTapUpListener the onSingleTapUpListener to set
	 */
	public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener) {
		this.onSingleTapUpListener = onSingleTapUpListener;
	}

	public void setOnSingleTapUpInNoItemListener(OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener) {
		this.onSingleTapUpInNoItemListener = onSingleTapUpInNoItemListener;
	}

	public void setNeedParentOnScrollListener(boolean needParentOnScrollListener) {
		this.needParentOnScrollListener = needParentOnScrollListener;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getBlankHeaderHeight() {
		return blankHeaderHeight;
	}

	@Override
	public void setBlankHeaderHeight(int blankHeaderHeight) {
		// Applies the new padding right away; the empty view height only follows on the next size
		// change.
		this.blankHeaderHeight = blankHeaderHeight;
		blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
	}

	protected List<FixedViewInfo> getHeaderViewInfos() {
		List<FixedViewInfo> headerViewInfos = null;
		// Reads ListView's private header list by reflection; returns null if that fails.
		try {
			Field mHeaderViewInfos = ListView.class.getDeclaredField("mHeaderViewInfos");
			mHeaderViewInfos.setAccessible(true);
			headerViewInfos = (List<android.widget.ListView.FixedViewInfo>) mHeaderViewInfos.get(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return headerViewInfos;
	}

	@Override
	public void addHeaderView(View v) {
		// Headers added this way are not selectable.
		addHeaderView(v, null, false);

	}

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {

		// Keeps the empty view as the last header: while it is shown it is removed, the new header
		// is added, and then the empty view is re-added. [blank, empty] plus X becomes [blank, X,
		// empty].
		if (v != emptyView) {
			boolean show = false;
			if (emptyView != null && isEmptyViewShown) {
				removeHeaderView(emptyView);
				show = true;
			}
			super.addHeaderView(v, data, isSelectable);
			if (show) {
				super.addHeaderView(emptyView, data, isSelectable);
			}
		} else {
			super.addHeaderView(v, data, isSelectable);
		}

	}

	@Override
	public void addFooterView(View v) {
		addFooterView(v, null, false);

	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {

		super.addFooterView(v, data, isSelectable);

	}

	@Override
	public void setDividerHeight(int height) {
		if (getDividerHeight() != height) {
			super.setDividerHeight(height);
			// The blank rows' negative bottom padding depends on the divider height, so it is
			// reapplied. The null checks cover calls made before the rows exist.
			if (blankHeader != null) {
				blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
			}
			if (blankFooter != null) {
				blankFooter.setPadding(0, blankFooterHeight, 0, -getDividerHeight());
			}
		}
	}

	@Override
	public int getBlankFooterHeight() {
		return blankFooterHeight;
	}

	@Override
	public void setBlankFooterHeight(int blankFooterHeight) {
		this.blankFooterHeight = blankFooterHeight;
		// The blank footer is created on the first call and reused after that.
		if (blankFooter == null) {
			blankFooter = new FrameLayout(getContext());
			addFooterView(blankFooter);
		}
		blankFooter.setPadding(0, blankFooterHeight, 0, -getDividerHeight());
	}

	/**
	 * @param max_height the max_height to set
	 */
	public void setMaxHeight(int max_height) {
		// The limit takes effect in onSizeChanged.
		this.max_height = max_height;
		invalidate();
	}

	/**
	 * @return the scrollState
	 */
	public int getScrollState() {
		return scrollState;
	}

	private void showEmptyView() {
		if (emptyView != null && !isEmptyViewShown) {
			isEmptyViewShown = true;
			// If the height is not known yet, sizing waits in a pre-draw listener. Returning true
			// skips passes while the height is 0; returning false after sizing cancels that draw
			// so that layout runs again with the new height.
			if (emptyView.getLayoutParams() == null) {
				if (getHeight() == 0) {
					getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							if (getHeight() == 0) {
								return true;
							}
							getViewTreeObserver().removeOnPreDrawListener(this);
							// a header's view type, so the list never recycles it as a row
							emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getHeight()
									- blankHeaderHeight - blankFooterHeight, ITEM_VIEW_TYPE_HEADER_OR_FOOTER));
							return false;
						}
					});
				} else {
					emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getHeight()
							- blankHeaderHeight - blankFooterHeight, ITEM_VIEW_TYPE_HEADER_OR_FOOTER));
				}
			}
			// The row is added at once, even while its height is still pending.
			addHeaderView(emptyView);
		}
	}

	private void hideEmptyView() {
		if (emptyView != null && isEmptyViewShown) {
			// The flag is cleared only if ListView actually removed the header.
			if (removeHeaderView(emptyView)) {
				isEmptyViewShown = false;
			}
		}
	}

	@Override
	public void setEmptyView(View emptyView) {
		// An empty view already placed in another parent is handled the ListView way, by
		// visibility. Any other empty view is managed as a header row, shown when the adapter
		// field is null (which includes any non-AbsAdapter adapter) or empty.
		if (emptyView != null && emptyView.getParent() != null && emptyView.getParent() != this) {
			super.setEmptyView(emptyView);
		} else {
			if (this.emptyView != emptyView) {
				hideEmptyView();
				this.emptyView = emptyView;
				if (adapter == null || adapter.isEmpty()) {
					showEmptyView();
				}
			}
		}

	}

	@Override
	public View getEmptyView() {
		if (emptyView != null) {
			return emptyView;
		}
		return super.getEmptyView();
	}

	@Override
	public void addOnTouchListener(OnTouchListener onTouchListener) {
		// A HashSet means a listener added twice is called once per event, in no set order.
		if (onTouchListeners == null) {
			onTouchListeners = new HashSet<OnTouchListener>();
		}
		onTouchListeners.add(onTouchListener);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// The last saved state is cached, and onRestoreInstanceState prefers it over the state it
		// is given.
		state = super.onSaveInstanceState();
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (this.state != null) {
			super.onRestoreInstanceState(this.state);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

}

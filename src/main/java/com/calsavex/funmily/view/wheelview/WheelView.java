/*
 * Draws the adapter's items itself instead of holding child views: one reused item view is bound,
 * measured and drawn at each visible row in onDraw. The state is currentItem plus offset; touch
 * moves change offset through scrollWheel, which turns whole item heights into changes of
 * currentItem and tells listeners. Flings and settling run through a Scroller that computeScroll
 * feeds into scrollWheel, while an animated setCurrentItem uses it to drive offset straight to
 * zero. Item height is measured lazily from item 0 and reset by setViewAdapter.
 */
package com.calsavex.funmily.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items; the item in the middle band is the current one. Dragging
 * moves it item by item, a fling spins it, and on release it settles on the nearest item.
 */
public class WheelView extends View {
	/**
	 * The measured height fits this many items, and the middle one is the current item.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int BAND_COLOR = 0x14000000;
	private static final int LINE_COLOR = 0xFFCCCCCC;

	private AbstractWheelTextAdapter adapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/**
	 * 0 means the height has not been measured yet; getItemHeight computes it from item 0.
	 */
	private int itemHeight = 0;
	// pixels the items are moved down from their place around currentItem
	private int offset = 0;
	/**
	 * The single item view reused for every row; it is handed back to the adapter as convertView.
	 */
	private View itemView;
	private final Paint paint = new Paint();

	private Scroller scroller;
	/**
	 * The scroller Y last fed to scrollWheel, so each frame applies only the change since the
	 * previous one.
	 */
	private int lastScrollY;
	// the scroller drives offset straight (animated setCurrentItem), not scrollWheel
	private boolean sliding;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	private int minFlingVelocity;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	/**
	 * Sets the adapter, or shows it again after its range changed; the current index is kept.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		// Clearing itemHeight forces a new measurement, because the new adapter or range may give
		// items of a different height.
		itemHeight = 0;
		offset = 0;
		scroller.forceFinished(true);
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Selects index (kept within the items). Listeners hear every call, even for the same item,
	 * so wheels that hang on this one are filled when it is first set.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Out-of-range indices are clamped, so 12 on a 10-item wheel selects 9.
		index = Math.max(0, Math.min(index, count - 1));
		scroller.forceFinished(true);
		int old = currentItem;
		currentItem = index;
		offset = 0;
		sliding = false;
		if (animated && itemHeight > 0 && old != index) {
			// starts with the old item in the middle and slides the new one in
			int rows = VISIBLE_ITEMS / 2 + 1;
			// With 5 visible items, rows is 3, so a jump of 7 items starts 3 item heights away and
			// the slide never covers more than what is on screen; for jumps of up to 3, the old
			// item starts exactly in the middle.
			int from = Math.max(-rows, Math.min(rows, index - old)) * itemHeight;
			offset = from;
			sliding = true;
			// Scrolls from "from" to 0 in 300 ms, and while sliding is set computeScroll copies
			// the current Y into offset.
			scroller.startScroll(0, from, 0, -from, 300);
		}
		notifyChangingListeners(old, index);
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		// Iterating over a copy lets a listener add listeners during the callback without breaking
		// the loop.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private View getItemView(int index) {
		// itemView goes back as convertView, so every row reuses one TextView; no parent is given.
		View view = adapter.getItem(index, itemView, null);
		if (view != null) {
			// a TextView laid out once needs params to take new text
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			itemView = view;
		}
		return view;
	}

	private int getItemHeight() {
		if (itemHeight == 0 && getItemsCount() > 0) {
			View view = getItemView(0);
			// An unspecified size gives the text its natural height.
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(unspecified, unspecified);
			// 12dp of spacing is added, so a 32 px line at density 2 gives 32 + 24 = 56 px.
			itemHeight = view.getMeasuredHeight() + (int) (12 * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = getItemHeight();
		if (h == 0) {
			// With no items the wheel still reserves rows 40dp high.
			h = (int) (40 * getResources().getDisplayMetrics().density);
		}
		int width = getSuggestedMinimumWidth();
		if (getItemsCount() > 0) {
			// itemView holds item 0, measured by getItemHeight
			width = Math.max(width, itemView.getMeasuredWidth());
		}
		width += getPaddingLeft() + getPaddingRight();
		// Rows of 56 px give 5*56 = 280 px plus padding, which resolveSize may then cap.
		int height = h * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getItemHeight();
		int count = getItemsCount();
		if (h == 0) {
			return;
		}
		int center = getHeight() / 2;
		int left = getPaddingLeft();
		int width = getWidth() - left - getPaddingRight();
		paint.setColor(BAND_COLOR);
		// The band marking the current item is centred on the view and spans one item height.
		canvas.drawRect(0, center - h / 2, getWidth(), center + h / 2, paint);
		paint.setColor(LINE_COLOR);
		canvas.drawLine(0, center - h / 2, getWidth(), center - h / 2, paint);
		canvas.drawLine(0, center + h / 2, getWidth(), center + h / 2, paint);

		// Enough rows to cover each half of the view plus spare ones for the offset; indices
		// before 0 or past the end are skipped.
		int rows = center / h + 2;
		for (int i = currentItem - rows; i <= currentItem + rows; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			View view = getItemView(i);
			// Each row is measured and laid out at the content width and one item height before
			// drawing, because the shared view still holds the previous row's text.
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, h);
			// Row i sits (i-currentItem) rows from the band, moved by offset; with h 56, center
			// 140 and offset 10, item currentItem+1 gets top 140-28+56+10 = 178.
			int top = center - h / 2 + (i - currentItem) * h + offset;
			// items fade out away from the middle
			int distance = Math.abs(top + h / 2 - center);
			// Alpha falls from 255 in the middle to 50 at a distance of center or more; with
			// center 140, a distance of 70 gives 255-70*205/140 = 153.
			int alpha = 255 - Math.min(205, distance * 205 / Math.max(1, center));
			// The layer applies alpha to the whole row, and restore undoes both the layer and the
			// translate.
			canvas.saveLayerAlpha(left, top, left + width, top + h, alpha);
			canvas.translate(left, top);
			view.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when they are ignored, so they never reach views below.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// A new touch stops any fling, settle or slide where it is.
			scroller.forceFinished(true);
			sliding = false;
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (event.getY() - lastTouchY);
			if (dy != 0) {
				// Only the whole pixels applied are added, so fractional motion carries over to
				// the next move.
				lastTouchY += dy;
				scrollWheel(dy);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			// Pixels per second, positive downwards.
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A cancel never flings; it only settles on an item.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
				lastScrollY = 0;
				// Flings from 0 with very wide bounds so that only friction ends it; scrollWheel
				// stops it at either end.
				scroller.fling(0, 0, 0, velocity, 0, 0, -0x3fffffff, 0x3fffffff);
				postInvalidateOnAnimation();
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	/**
	 * Moves the items down by dy pixels, changing the current item each time one passes the
	 * middle; stops at the first and the last item.
	 */
	private void scrollWheel(int dy) {
		int count = getItemsCount();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		// Java division truncates toward zero, so offset keeps its sign and stays within
		// (-itemHeight, itemHeight). With itemHeight 50, currentItem 4, offset 30 and dy 40,
		// offset becomes 70, the item becomes 4-1 = 3, and offset becomes 20.
		offset += dy;
		int item = currentItem - offset / itemHeight;
		offset %= itemHeight;
		// At the first item the items may not move further down, and at the last they may not move
		// further up; both ends set offset to 0 and stop the scroller.
		if (item < 0 || (item == 0 && offset > 0)) {
			item = 0;
			offset = 0;
			scroller.forceFinished(true);
		} else if (item > count - 1 || (item == count - 1 && offset < 0)) {
			item = count - 1;
			offset = 0;
			scroller.forceFinished(true);
		}
		if (item != currentItem) {
			int old = currentItem;
			currentItem = item;
			notifyChangingListeners(old, item);
		}
		invalidate();
	}

	/** Settles on the item nearest the middle. */
	private void justify() {
		if (offset == 0 || itemHeight == 0) {
			return;
		}
		int dy = -offset;
		// An offset beyond half an item moves on to the next item, and a smaller one falls back.
		// With itemHeight 50, offset 30 scrolls 20 more and the item above becomes current, while
		// offset 20 scrolls back by -20.
		if (offset > itemHeight / 2) {
			dy = itemHeight - offset;
		} else if (offset < -itemHeight / 2) {
			dy = -itemHeight - offset;
		}
		// The new scroll starts at 0, and computeScroll passes differences from lastScrollY to
		// scrollWheel.
		lastScrollY = 0;
		sliding = false;
		scroller.startScroll(0, 0, 0, dy, 200);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (!scroller.computeScrollOffset()) {
			return;
		}
		int y = scroller.getCurrY();
		if (sliding) {
			// An animated selection only shifts the drawing, because currentItem was already set.
			offset = y;
		} else {
			// Flings and settles pass the change since the last frame to scrollWheel.
			scrollWheel(y - lastScrollY);
			lastScrollY = y;
		}
		// When a scroll ends, justify settles a fling that stopped between items; after a settle
		// or a slide offset is already 0, so justify does nothing.
		if (scroller.isFinished()) {
			sliding = false;
			justify();
		}
		// Keeps frames coming while the scroller runs; computeScroll returns early once the
		// scroller is done.
		postInvalidateOnAnimation();
	}
}

/*
 * A FrameLayout wraps an inflated RecyclerView, a vertical linear list by default, and adds
 * rubber-band over-scroll at the list's edges. It intercepts every touch. A GestureDetector's
 * onScroll shifts the frame's own scroll position by a third of the finger distance while the list
 * sits at an edge. Events reach the list only while the frame is at rest or the drag heads further
 * past that edge. On release onMotionUp springs back with an OverScroller, which computeScroll
 * steps frame by frame. The list's scroll state pauses or resumes image loading on an
 * AdapterInterface adapter, and a MyProgressBar can be drawn on top. Subclasses extend the drag
 * and release steps through onMotionMove and onMotionUp.
 */
package com.obtazo.library.widget.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.AdapterViewInterface;
import com.obtazo.library.interfaces.ResizeChangeInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.util.HashSet;
import java.util.Set;

public class OverScrollRecyclerView extends FrameLayout implements ScrollableView, AdapterViewInterface, GestureDetector.OnGestureListener, ResizeChangeInterface {

	protected RecyclerView recyclerView;

	protected boolean isAtTop, isAtBottom;

	/**
	 * Damping factor: a 30 px finger move shifts the content 10 px.
	 */
	private final static short SPEED = 3;

	protected OverScroller mScroller;

	private GestureDetector gestureDetector;

	/**
	 * Current over-scroll offset: negative when pulled down past the top, positive when pushed up
	 * past the bottom.
	 */
	protected float scrollY;

	private int scrollState;

	/**
	 * Sign of the last drag step; it decides whether events still reach the list.
	 */
	protected float distanceY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Listeners see each event before gesture handling, and their return values are ignored.
		if (onTouchListeners != null) {
			for (OnTouchListener listener : onTouchListeners) {
				listener.onTouch(this, event);
			}
		}

		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrollY != 0) {
				// An offset under one pixel is snapped to zero, so no spring-back runs for it.
				if ((int) scrollY == 0) {
					scrollY = 0;
				}
				onMotionUp((int) scrollY);
			}
			if (getParent() != null) {
				// Releases the hold on the parent set in onScroll once the frame is over-scrolled.
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			onMotionMove();
			break;
		}
		// Events reach the list only while the frame is at rest or the drag goes further past the
		// edge the list is at: down at the top, up at the bottom.
		if (scrollY == 0 || (isAtTop && distanceY < 0 || isAtBottom && distanceY > 0)) {
			recyclerView.dispatchTouchEvent(event);
		}
		return true;
	}

	/**
	 * Created on first add; as a set, adding one listener twice keeps one entry.
	 */
	private Set<OnTouchListener> onTouchListeners;

	@Override
	public void addOnTouchListener(OnTouchListener listener) {
		if (onTouchListeners == null) {
			onTouchListeners = new HashSet<OnTouchListener>();
		}
		onTouchListeners.add(listener);
	}

	protected void onMotionMove() {
	}

	protected void onMotionUp(int scrollY) {
		if (scrollY != 0) {
			// Animates from the current offset back to 0 over 400 ms.
			mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame copies the scroller position into scrollY, and posting an invalidate keeps
		// computeScroll running until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollY = mScroller.getCurrY();
			scrollTo(0, (int) scrollY);
			postInvalidate();
		}
	}

	public OverScrollRecyclerView(Context contex) {
		super(contex);
		init();
	}

	public OverScrollRecyclerView(Context contex, AttributeSet attrs) {
		super(contex, attrs);
		init();
	}

	public OverScrollRecyclerView(Context contex, AttributeSet attrs, int defStyle) {
		super(contex, attrs, defStyle);
		init();
	}

	/**
	 * Subclasses can clear this to stop the adapter's image-loading pause and resume.
	 */
	protected boolean needParentOnScrollListener = true;

	private void init() {
		recyclerView = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.recycler_view, null);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false));
		addView(recyclerView);
		// Field initializers run after super() returns, so onScrollListener is already set when
		// init runs.
		recyclerView.addOnScrollListener(onScrollListener);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
	}

	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			scrollState = newState;
			AdapterInterface<?> adapter = getAbsAdapter();
			// The state is stored even when there is no adapter or the hook is off.
			if (adapter == null || !needParentOnScrollListener) return;
			switch (scrollState) {
			case RecyclerView.SCROLL_STATE_IDLE:
				RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
				if (lm == null) {
					return;
				}
				// The grid branch multiplies the last visible row position by the span count. The
				// staggered branch takes the lowest first and the highest last over all spans.
				int itemCount = 0, first = 0, end = 0;
				if (lm instanceof GridLayoutManager) {
					GridLayoutManager glm = (GridLayoutManager) lm;
					itemCount = glm.getSpanCount();
					first = glm.findFirstVisibleItemPosition();
					end = glm.findLastVisibleItemPosition();
					end *= itemCount;
				} else if (lm instanceof LinearLayoutManager) {
					LinearLayoutManager llm = (LinearLayoutManager) lm;
					first = llm.findFirstVisibleItemPosition();
					end = llm.findLastVisibleItemPosition();
				} else if (lm instanceof StaggeredGridLayoutManager) {
					StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) lm;
					int[] firsts = sglm.findFirstVisibleItemPositions(null);
					int[] lasts = sglm.findLastVisibleItemPositions(null);
					first = firsts[0];
					for (int f : firsts) if (f >= 0) first = Math.min(first, f);
					for (int last : lasts) end = Math.max(end, last);
				}
				// The visible range tells the adapter which positions to load: staggered firsts
				// {4, 5} and lasts {9, 11} give 4 to 11.
				adapter.unlockloadingImageThread(first, end);
				break;
			case RecyclerView.SCROLL_STATE_DRAGGING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			case RecyclerView.SCROLL_STATE_SETTLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			}
		}
	};

	@Override
	public AdapterInterface<?> getAbsAdapter() {
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		// Adapters that don't implement AdapterInterface give null, which turns the image-loading
		// hook off.
		return adapter instanceof AdapterInterface<?> ? (AdapterInterface<?>) adapter : null;
	}

	@Override
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// A new touch stops any spring-back so the finger takes over at the current offset.
		mScroller.abortAnimation();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// onTouchEvent never calls super, so taps reach the click listener only through the
		// detector.
		if (onClickListener != null) {
			onClickListener.onClick(this);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		isAtTop = isAtTop();
		isAtBottom = isAtBottom();
		// Over-scroll past either edge with damped movement
		if (isAtTop && isAtBottom) {
			scrollY += distanceY / SPEED;
		} else if (isAtTop && distanceY < 0 || scrollY < 0) {
			scrollY += distanceY / SPEED;
			if (scrollY > 0) scrollY = 0;
		} else if (isAtBottom && distanceY > 0 || scrollY > 0) {
			scrollY += distanceY / SPEED;
			if (scrollY < 0) scrollY = 0;
		} else return false;
		this.distanceY = distanceY;

		mScroller.abortAnimation();
		scrollTo(0, (int) scrollY);
		// Past 3 px the parent may no longer intercept, so it can't take over the drag.
		if (Math.abs(scrollY) > SPEED) {
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every event comes here first; the list gets events only through the explicit dispatch in
		// onTouchEvent.
		return true;
	}
	
	@Override
	public void setTranslationY(float translationY) {
		// Each request is shifted by minus the offset: with scrollY -60, setTranslationY(0) moves
		// the view down 60.
		super.setTranslationY(translationY-scrollY);
	}

	protected boolean isAtTop() {
		return !recyclerView.canScrollVertically(-1);
	}

	protected boolean isAtBottom() {
		return !recyclerView.canScrollVertically(1);
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	protected MyProgressBar progressBar;

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void showProgress() {
		if (progressBar == null) {
			progressBar = new MyProgressBar(this);
		}
		progressBar.startAnimation();
	}

	@Override
	public View getView() {
		return this;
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
		if (progressBar != null && progressBar.isStart()) {
			// Adding the scroll position keeps the spinner at a fixed place on screen while the
			// frame is over-scrolled.
			progressBar.draw(canvas, 0, getScrollY());
			// Invalidating each frame keeps the spinner moving while it runs.
			invalidate();
		}
	}

	private OnClickListener onClickListener;

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// This view's onTouchEvent never calls super, so View's own click handling never fires and
		// onSingleTapUp calls this listener instead.
		onClickListener = l;
	}
	
}

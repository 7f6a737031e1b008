/*
 * Adds rubber-band overscroll to a GridView: a GestureDetector turns drags past the first or last
 * row into a damped offset in scrollY, and an OverScroller animates that offset back to zero on
 * release. onInterceptTouchEvent and onTouchEvent pass every event through the detector, and
 * onScroll decides whether the drag is an overscroll or normal list scrolling. Once an overscroll
 * drag starts, pending item taps and presses are cancelled through reflected AbsListView fields.
 * The view also registers itself as the grid's scroll listener and forwards to an external one.
 * Scroll state and data changes lock or unlock image loading on an AbsAdapter.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class OverScrollGridView extends GridView implements ScrollableView, GestureDetector.OnGestureListener,AbsListView.OnScrollListener{
	private AbsListView.OnScrollListener onScrollListener;
	/**
	 * When false, scroll-state changes no longer lock or unlock the adapter's image loading, but
	 * they are still forwarded to onScrollListener.
	 */
	protected boolean needParentOnScrollListener = true;
	/**
	 * Extra touch listeners, each called on every onTouchEvent before any handling; a HashSet, so
	 * adding the same listener twice keeps one entry.
	 */
	private Set<OnTouchListener> onTouchListeners;
	private OnClickListener onClickListener;
	private GestureDetector gestureDetector;
	/**
	 * Current overscroll offset in pixels: negative when pulled past the top, positive past the
	 * bottom, 0 when not overscrolled; kept as a float so damped fractions accumulate between drag
	 * events.
	 */
	protected float scrollY;
	protected boolean inTouch;
	protected OverScroller mScroller;
	/**
	 * Damping divisor for overscroll drags: a 30 px finger movement past an edge adds 10 px of
	 * offset.
	 */
	private static final short SPEED = 3;
	protected boolean moved;
	/**
	 * Reflected private AbsListView fields; they stay null if the lookup in init fails, and every
	 * use sits inside a try/catch.
	 */
	private Field mPendingCheckForTap;
	private Field mPendingCheckForLongPress;
	private Field mTouchMode;
	protected MyProgressBar progressBar;
	private int scrollState;
	public OverScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
	public OverScrollGridView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	public OverScrollGridView(Context context) {
		super(context);
		init();
	}
	private void init(){
		setFadingEdgeLength(0);
		setCacheColorHint(0);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		NestedScrollHelper.register(this);
		if(Build.VERSION.SDK_INT < 19){
			setSelector(R.color.transparent);
		}else{
			setDrawSelectorOnTop(true);
		}
		// The grid is its own listener so it can track scrollState and drive image loading;
		// setOnScrollListener is overridden to store the outside listener for forwarding instead
		// of replacing this one.
		super.setOnScrollListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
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
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				inTouch = true;
				moved = false;
				break;
			case MotionEvent.ACTION_UP:
				inTouch = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				inTouch = false;
				break;
		}
		// 回弹动画未结束时拦截事件
		boolean doneSomething = true;
		// While the bounce-back animation is still running, every event is intercepted, so
		// children get no touches until the grid has settled.
		if (mScroller.isFinished()){
			doneSomething = super.onInterceptTouchEvent(ev);
			if (!doneSomething){
				// Events the list does not intercept still go through onTouchEvent, so the gesture
				// detector sees drags that start on a child view.
				onTouchEvent(ev);
			}
		}
		return doneSomething;
	}
	protected void onMotionMove() {
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(onTouchListeners != null){
			for(OnTouchListener listener : onTouchListeners){
				listener.onTouch(this, ev);
			}
		}
		
		boolean onGestureFlags = gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				inTouch = true;
				moved = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				inTouch = false;
				// A sub-pixel overscroll truncates to 0 and gets no animation, so it is cleared here.
				int yOver = (int) scrollY;
				if (scrollY != 0) {
					if (yOver == 0) {
						scrollY = 0;
					}
					// Example: a release at scrollY = -45.7 gives yOver = -45, which animates back
					// from -45 to 0; at scrollY = 0.4, yOver is 0, so scrollY is simply reset.
					onMotionUp(yOver);
				}
				
				//取消scrollview拦截事件
				if(getParent() != null){
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				break;
		
			case MotionEvent.ACTION_MOVE:
				// For a move event the detector returns what onScroll returned, so this is true
				// only when the drag is being taken as an overscroll.
				if (onGestureFlags) {
					onMotionMove();
					
					if (!moved){
						moved = true;
						if(getHandler() != null){
							try {
								// On the first overscroll move, the list's queued tap and
								// long-press checks are removed so the drag cannot end as an item
								// click or long click.
								getHandler().removeCallbacks((Runnable)mPendingCheckForTap.get(this));
								getHandler().removeCallbacks((Runnable)mPendingCheckForLongPress.get(this));
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						// 通过反射写入 AbsListView 的 mTouchMode
						setTouchMode(5);
						
						// Only the first pressed child is cleared.
						int childCount = getChildCount();
						for (int i = 0; i < childCount; i++) {
							View child = getChildAt(i);
							if(child.isPressed()){
								//强制取消onitem的click和longClickListener
								child.setPressed(false);
								break;
							}
						}
					}
				}
				break;
		}
		
		//未越界时交给父类处理touch事件
		if (scrollY == 0) {
			return super.onTouchEvent(ev);
		}
		
		return true;
	}

	protected void onMotionUp(int y) {
		if (y != 0){
			// Animates from the released offset y to 0 over 400 ms; computeScroll then applies
			// each step.
			mScroller.startScroll(0, y, 0, -y, 400);
			invalidate();
		}
	}
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()){
			// Each animation frame copies the scroller's Y into scrollY and applies it through
			// onOverScrolled, the same path onScroll uses while dragging.
			scrollY = mScroller.getCurrY();
			
			onOverScrolled(0, (int)scrollY, false, false);
			
			postInvalidate();
		}
	}
	private void setTouchMode(int mode){
		try {
			mTouchMode.set(this,mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private OverScrollListView.OnSingleTapUpListener onSingleTapUpListener;
	private OverScrollListView.OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener;
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(onClickListener != null){
			onClickListener.onClick(this);
		}
		boolean result = false;
		if(onSingleTapUpListener != null){
			result = onSingleTapUpListener.onSingleTapUp(e);
		}
		
		if(!result){
			if(onSingleTapUpInNoItemListener != null){
				int position = pointToPosition((int)e.getX(), (int)e.getY());
				if(position < 0){
					//点到了空白区 按钮
					onSingleTapUpInNoItemListener.onSingleTapUpInNoItem(e);
				}
			}
		}
		return result;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		boolean atTop = isAtTop();
		boolean atBottom = isAtBottom();
		
		// When all the content fits, the grid counts as both at top and at bottom, so any drag
		// direction overscrolls.
		if (atTop && atBottom) {
			scrollY += distanceY / SPEED;
		} else if (atTop && distanceY < 0 || scrollY < 0){
			scrollY += distanceY / SPEED;
			if (scrollY > 0) {
				scrollY = 0;
			}
		} else if (atBottom && distanceY > 0 || scrollY > 0){
			scrollY += distanceY / SPEED;
			if (scrollY < 0) {
				scrollY = 0;
			}
		} else {
			return false;
		}
		
		// A new drag stops any running bounce so the two do not fight over scrollY.
		mScroller.abortAnimation();
		onOverScrolled(0, (int)scrollY, false, false);
		
		if (Math.abs(scrollY) > 3 && getParent() != null) {
			//控制scrollview跟随手指滑动。
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}
	protected boolean isAtTop() {
		// 第一个条目并且顶部有间隙的情况判断为已经到顶
		if(getChildCount() > 0 && getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() - getPaddingTop() >= 0){
			return true;
		}
		return false;
	}
	protected boolean isAtBottom() {
		// The last adapter item must be visible and its bottom, plus bottom padding, must lie
		// within the view height; an empty grid is never at the bottom.
		if (getChildCount() > 0 && getLastVisiblePosition() == (getCount()-1))
		{
			View lastBottomChild = getChildAt(getChildCount() - 1);
			if (lastBottomChild.getBottom() + getPaddingBottom() <= getHeight())
			{
				return true;
			}
		}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Touching down stops the bounce where it is; scrollY keeps that value, so the next drag
		// continues from the current offset.
		mScroller.abortAnimation();
		return false;
	}
	
	
	
	
	
	
	
	
	@Override
	public View getView() {
		return this;
	}

	public int getScrollState() {
		return scrollState;
	}
	
	public void showProgress() {
		if(progressBar == null){
			progressBar = new MyProgressBar(this);
		}
		progressBar.startAnimation();
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.stopAnimation();
		}
	}
	
	private AbsAdapter<?> adapter;
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is detached before observers are swapped, and the new one is attached
		// after, so the grid always holds the adapter that carries this observer.
		super.setAdapter(null);
		//解注册观察者
		if (this.adapter != null) {
			try {
				this.adapter.unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
			this.adapter = null;
		}
		//注册观察者
		if (adapter != null) {
			// The observer is registered on any adapter, but only an AbsAdapter is kept in
			// this.adapter, so for other adapters both the observer and the scroll-state handling
			// do nothing.
			adapter.registerDataSetObserver(observer);
		}
		if(adapter instanceof AbsAdapter){
			this.adapter = (AbsAdapter<?>)adapter;
		}
		super.setAdapter(adapter);
	}
	public AbsAdapter<?> getAbsAdapter(){
		return adapter;
	}
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// After a data change, image loading resumes for the visible range of positions only.
			if (adapter != null && !adapter.isEmpty()) {
				adapter.unlockloadingImageThread(getFirstVisiblePosition(),getLastVisiblePosition());
			}
		}
	};
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Image loading is locked during touch scrolling and flinging, and unlocked for the
		// visible positions once scrolling is idle.
		if (adapter != null && needParentOnScrollListener) {
			switch (scrollState) {
				// The view is not scrolling.
				case SCROLL_STATE_IDLE:
					adapter.unlockloadingImageThread(getFirstVisiblePosition(),getLastVisiblePosition());
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					adapter.lockLoadingImageThreadWhenScrolling();
					break;
				case SCROLL_STATE_FLING:
					adapter.lockLoadingImageThreadWhenScrolling();
					break;
			}
		}
		
		if(onScrollListener != null){
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		if(onScrollListener != null){
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,totalItemCount);
		}
	}
	
	public void setNeedParentOnScrollListener(boolean needParentOnScrollListener){
		this.needParentOnScrollListener = needParentOnScrollListener;
	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		this.onClickListener = l;
	}
	public void setOnSingleTapUpListener(OverScrollListView.OnSingleTapUpListener onSingleTapUpListener) {
		this.onSingleTapUpListener = onSingleTapUpListener;
	}
	public void setOnSingleTapUpInNoItemListener(OverScrollListView.OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener) {
		this.onSingleTapUpInNoItemListener = onSingleTapUpInNoItemListener;
	}
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
	@Override
	public void addOnTouchListener(OnTouchListener listener) {
		if(onTouchListeners == null){
			// The set is created on the first call only.
			onTouchListeners = new HashSet<OnTouchListener>();
		}
		onTouchListeners.add(listener);
	}
	
}

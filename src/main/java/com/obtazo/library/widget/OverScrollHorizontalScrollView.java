/*
 * Gives a HorizontalScrollView its own drag, fling and bounce-back handling, built on a
 * GestureDetector and an OverScroller that both write the float scrollX. overScrollBy ignores the
 * framework's touch-driven scrolling, so onScroll moves the content at full speed inside the range
 * and damped past either edge. On release, or whenever the scroller is idle and no finger is down,
 * scrollBack animates any offset outside the content range back to the nearest edge. Scroll
 * changes are forwarded to an optional OnScrollListener.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.listener.OnScrollListener;
import com.obtazo.library.util.DipUtil;

public final class OverScrollHorizontalScrollView extends HorizontalScrollView
		implements GestureDetector.OnGestureListener,ListSaveInstanceStateInterface
{
	private OnScrollListener onScrollListener;
	private GestureDetector gestureDetector;
	private OverScroller mScroller;
	private boolean isTouching;
	private static final short SPEED = 3;
	/**
	 * Horizontal offset as this class tracks it; it can go below 0 or beyond childWidth minus
	 * viewWidth while overscrolled, and only onScroll and computeScroll change it.
	 */
	private float scrollX;
	public OverScrollHorizontalScrollView(Context context, AttributeSet attrs,int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	public OverScrollHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public OverScrollHorizontalScrollView(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		setFadingEdgeLength(0);
		setOverScrollMode(OVER_SCROLL_NEVER);
		
		gestureDetector = new GestureDetector(getContext(),this);
		mScroller = new OverScroller(getContext());
	}


	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
	{
		//手势滑动时 不处理
		if (isTouchEvent)
		{
			return true;
		}
		// Calls that do not come from touch may overscroll by up to a third of the view width.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
				scrollRangeY, getWidth() / 3, maxOverScrollY, isTouchEvent);
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(onScrollListener != null)
		{
			onScrollListener.onScroll(this, l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Every event, including those aimed at children, goes through onTouchEvent first so the
		// gesture detector and the bounce on release always run; whether to intercept is still
		// left to the superclass.
		onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (gestureDetector != null)
		{
			gestureDetector.onTouchEvent(ev);
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					isTouching = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isTouching = false;
					// If a bounce was started, the release event is consumed here.
					if (scrollBack())
					{
						return true;
					}
					break;
			}
		}
		return super.onTouchEvent(ev);
	}
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
	/**
	 * 松手后回弹
	 */
	protected boolean scrollBack()
	{
		int childCount = getChildCount();
		// With no child there is no content range, so nothing bounces.
		if (childCount <= 0)
		{
			return false;
		}
		float scrollX = this.scrollX;
		//往左边拉的回弹
		if(scrollX < 0){
			mScroller.startScroll((int) scrollX, 0, -(int) scrollX, 0,400);
			invalidate();
			return true;
		}
		int measuredWidth = getWidth();
		View view0 = getChildAt(0);
		//scrollview里面的内容没超过屏幕
		if (view0.getWidth() <= measuredWidth)
		{
			mScroller.startScroll((int) scrollX, 0, -(int) scrollX, 0,400);
			invalidate();
			return true;
		}
		//往右边拉的回弹
		if (scrollX + measuredWidth <= view0.getWidth())
		{
			return false;
		}
		// Example: child 1000 px, view 400 px, scrollX 700: 700 + 400 > 1000, so the view animates
		// by 600 - 700 = -100 to the right edge at 600.
		mScroller.startScroll((int) scrollX, 0, view0.getWidth()
				- measuredWidth - (int) scrollX, 0,400);
		invalidate();
		return true;
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollX = mScroller.getCurrX();
			onOverScrolled((int) scrollX, 0, false, false);
			postInvalidate();
		}
		else if (!isTouching)
		{
			// When a fling or bounce ends, or nothing is animating, and no finger is down,
			// scrollBack is checked again, so a fling that stops in the 50 dip overshoot still
			// returns to the edge.
			scrollBack();
		}
	}
	/**
	 * 是否滑动到最左边
	 */
	private boolean isAtLeft()
	{
		return !canScrollHorizontally(-1);
	}

	/**
	 * 是否滑动到最右边
	 */
	private boolean isAtRight()
	{
		return !canScrollHorizontally(1);
	}
	
	/**
	 * 已经达到左侧并且手指继续往右拉
	 * 	或者
	 * 已经达到右侧并且手指继续往左拉
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
	{
		boolean atLeft = isAtLeft();
		boolean atRight = isAtRight();
		// Largest in-range offset: the child width minus the view width; it is negative or zero
		// when the content is narrower than the view.
		int maxScrollByChildRange = getChildAt(0).getWidth() - getWidth();
		
		// Inside the range a drag moves 1:1. Past an edge it is divided by SPEED and clamped so
		// that pushing back stops at the edge rather than crossing it.
		if (atLeft && atRight)
		{
			//不滚动 直接超过边界
			scrollX += distanceX / SPEED;
		}
		else if (atLeft && distanceX < 0 || scrollX < 0)
		{
			//超过左边界
			scrollX += distanceX / SPEED;
			if (scrollX > 0)
			{
				scrollX = 0;
			}
		}
		else if ((atRight && distanceX > 0 || scrollX > maxScrollByChildRange))
		{
			//超过右边界
			scrollX += distanceX / SPEED;
			if (scrollX < maxScrollByChildRange)
			{
				scrollX = maxScrollByChildRange;
			}
		}
		else
		{
			//可滚动
			scrollX += distanceX;
		}
		
		onOverScrolled((int) scrollX, 0, false, false);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// A touch down stops any fling or bounce at its current position.
		mScroller.abortAnimation();
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		if (getChildCount() > 0)
		{
			//左右两侧各允许越界 overX 像素
			int overX = DipUtil.getIntDip(50.0F);
			int minX = -overX;
			int maxX = getChildAt(0).getWidth() - getWidth() + overX;

			// The velocity is negated because a finger moving right (positive velocity) must lower
			// the scroll offset; the fling may end up to overX beyond either end of the content.
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, minX, maxX, 0,
					0);
			invalidate();
		}
		return false;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		//手指抬起监听 
		return false;
	}

	
	
}

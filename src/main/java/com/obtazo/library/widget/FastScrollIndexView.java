/*
 * Turns a LinearLayout into an alphabet index bar: one focusable TextView per entry of
 * currentTexts, sized equally along the layout's orientation and built on the first pre-draw pass.
 * Taps go through onClick, while drags are mapped from the touch coordinate to an entry index in
 * onTouchEvent and handleTouchMove. Both paths move the single selected child and report the key
 * to OnIndexPressedListener, but only when the key is in indexes. During a drag a large prompt
 * TextView, attached to the Activity's decor view, shows the current letter. Calling
 * setCurrentTexts clears indexes and rebuilds the children on the next pre-draw.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MyAnimationUtil;

import java.util.ArrayList;
import java.util.List;

public final class FastScrollIndexView extends LinearLayout implements
		View.OnClickListener, ViewTreeObserver.OnPreDrawListener, View.OnFocusChangeListener {
	/**
	 * Default entries, 28 in all: "#" and "&" followed by A to Z.
	 */
	private static final String[] allTexts = new String[] { "#", "&", "A", "B",
			"C", "D", "E", "F", "G", "H", "I", "J", "K",

			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };
	private OnIndexPressedListener onIndexPressedListener;
	private OnIndexFocusChangedListener onIndexFocusChangedListener;
	private String[] currentTexts = allTexts;
	/**
	 * Shared by every child. init replaces it so each child has weight 1 and size 0 along the
	 * orientation axis, splitting the bar evenly.
	 */
	private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
	/**
	 * Fallback text colour, used only when the textColor attribute was not given.
	 */
	private int textColor = Color.parseColor("#6d6d6d");
	private ColorStateList textColorList;
	private int itemSelector;
	private int textSize;
	private TextView txtPrompt;
	/**
	 * The one child currently marked selected; clicks and drags clear its selection before
	 * selecting the new child.
	 */
	private View lastClickedView;
	/**
	 * Keys the listener may be told about, with positions counted in this list rather than in
	 * currentTexts; while null, no onIndexPressed call is made.
	 */
	private List<String> indexes;

	public FastScrollIndexView(Context context) {
		super(context);
		init(null);
	}

	public FastScrollIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Reads the styled attributes and defers building the children to the first pre-draw, when the
	 * XML orientation has already been applied.
	 */
	private void init(AttributeSet attrs) {
		params = new LinearLayout.LayoutParams(0, 0, 1);
		// The cross axis fills the bar: full width for a vertical bar, full height for a
		// horizontal one.
		if (getOrientation() == LinearLayout.VERTICAL) {
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs,
					R.styleable.FastScrollIndexView);
			textColorList = ta.getColorStateList(R.styleable.FastScrollIndexView_textColor);
			textSize = ta.getDimensionPixelSize(R.styleable.FastScrollIndexView_textSize, 0);
			// A resource id of 0 later makes setBackgroundResource clear the child background.
			itemSelector = ta.getResourceId(R.styleable.FastScrollIndexView_itemSelector, 0);
			ta.recycle();
		}
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	public boolean onPreDraw() {
		// Removed at once so the rebuild happens only once per registration; setCurrentTexts
		// registers it again.
		getViewTreeObserver().removeOnPreDrawListener(this);
		initViews();
		// Returning false cancels this frame, so the next one draws the newly added children.
		return false;
	}

	private void initViews() {
		removeAllViews();
		for (String text : currentTexts) {
			TextView button = createTextView();
			button.setText(text);
			addView(button);
		}
		// Requires currentTexts to be non-empty, because the first child is selected
		// unconditionally.
		lastClickedView = getChildAt(0);
		lastClickedView.setSelected(true);
	}

	/**
	 * Builds the 120dp letter prompt and adds it to the decor view, so it overlays the whole
	 * window instead of being clipped to this bar. The context must be an Activity for the cast to
	 * work.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		txtPrompt = new TextView(getContext());
		txtPrompt.setVisibility(View.GONE);
		txtPrompt.setGravity(Gravity.CENTER);
		txtPrompt.setSingleLine();
		txtPrompt.getPaint().setFakeBoldText(true);
		txtPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
		txtPrompt.setTextColor(Color.WHITE);
		txtPrompt.setBackgroundResource(R.drawable.round_black_transparent);
		int len = DipUtil.getIntDip(120f);
		// The decor view is a FrameLayout, so it accepts FrameLayout parameters. A horizontal bar
		// only centres the prompt vertically and lets setPromptViewLocation supply the left
		// margin.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(len, len);
		if (getOrientation() == LinearLayout.VERTICAL) {
			params.gravity = Gravity.CENTER;
		} else {
			params.gravity = Gravity.CENTER_VERTICAL;
		}
		txtPrompt.setLayoutParams(params);

		ViewGroup parent = (ViewGroup) ((Activity) getContext()).getWindow()
				.getDecorView();
		parent.addView(txtPrompt);
	}

	/**
	 * Takes the prompt back out of the decor view, so each attach adds a new prompt and a detach
	 * removes it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ViewGroup parent = (ViewGroup) ((Activity) getContext()).getWindow()
				.getDecorView();
		parent.removeView(txtPrompt);
	}

	/**
	 * Forwards the id to the children that already exist; children created later copy it in
	 * createTextView.
	 */
	@Override
	public void setNextFocusUpId(int nextFocusUpId) {
		super.setNextFocusUpId(nextFocusUpId);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setNextFocusUpId(nextFocusUpId);
		}
	}

	/**
	 * Styles one entry: a colour state list or the default grey, and the text size from attributes
	 * in pixels or else 10sp. Focus and click events are routed back to this view.
	 */
	private TextView createTextView() {
		TextView textView = new TextView(getContext());
		textView.setFocusable(true);
		if (textColorList != null) {
			textView.setTextColor(textColorList);
		} else {
			textView.setTextColor(textColor);
		}
		textView.setLayoutParams(params);
		textView.setSingleLine();
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundResource(itemSelector);
		textView.setNextFocusDownId(getNextFocusDownId());
		textView.setNextFocusUpId(getNextFocusUpId());
		textView.setNextFocusForwardId(getNextFocusForwardId());
		textView.setOnFocusChangeListener(this);
		textView.setOnClickListener(this);
		if (textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		return textView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (onIndexFocusChangedListener != null) {
			onIndexFocusChangedListener.onIndexFocusChanged(v, hasFocus);
		}
	}

	/**
	 * Called for a tap or key press on a child. The reported position is the key's index in
	 * indexes; for example, with indexes ["A","C"], tapping "C" reports 1. The selection moves
	 * even when the key is not in indexes.
	 */
	@Override
	public void onClick(View v) {
		TextView tv = (TextView) v;
		String key = tv.getText().toString();
		if (onIndexPressedListener != null && indexes != null
				&& indexes.contains(key)) {
			onIndexPressedListener.onIndexPressed(key, indexes.indexOf(key));
		}
		if (lastClickedView != null) {
			lastClickedView.setSelected(false);
		}
		v.setSelected(true);
		lastClickedView = v;
	}

	public void setIndexes(List<String> indexes) {
		this.indexes = indexes;
	}

	/**
	 * Makes every current entry reportable, with positions equal to their order in currentTexts.
	 */
	public void setAllIndexes() {
		indexes = new ArrayList<String>();
		for (String text : currentTexts) {
			indexes.add(text);
		}
	}

	public List<String> getIndexes() {
		return indexes;
	}

	/**
	 * Feeds each event to onTouchEvent even when a child TextView goes on to consume it. This lets
	 * drags across the letters be tracked while the children still get their clicks.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {// 拦截事件
		boolean isIntercept = super.onInterceptTouchEvent(ev);
		if (!isIntercept) {// 没有拦截
			onTouchEvent(ev);
		}
		return isIntercept;
	}

	/**
	 * Always returns true to keep receiving the gesture. DOWN and UP/CANCEL mark the start and
	 * end, and every action, MOVE included, is mapped to an entry below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			dispatchSetPressed(true);
			if (onIndexPressedListener != null) {
				onIndexPressedListener.onIndexPressedStart();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			dispatchSetPressed(false);
			if (txtPrompt.getVisibility() == View.VISIBLE) {
				txtPrompt.setVisibility(View.GONE);
				MyAnimationUtil.hide(txtPrompt);
			}
			if (onIndexPressedListener != null) {
				onIndexPressedListener.onIndexPressedEnd();
			}
			break;
		}
		// 检测所在的位置,触发相对应的事件
		if (getOrientation() == LinearLayout.VERTICAL) {
			// getY 相所在控件的位置,e.getRawY() 相当所y 屏幕(0,0)起算
			float y = event.getY();
			// Touches in the padding or outside the bar are ignored, so pos is never negative.
			if (y > getPaddingTop()
					&& y < (getHeight() - getPaddingBottom())) {
				// Linear mapping across the content height. For example, with a height of 560,
				// zero padding and 28 entries, y=100 gives 100*28/560 = 5, which is "D".
				int pos = (int) ((y - getPaddingTop()) * currentTexts.length / (getHeight()
						- getPaddingTop() - getPaddingBottom()));
				handleTouchMove(pos);
			}
		} else {
			float x = event.getX();
			if (x > getPaddingLeft()
					&& x < (getWidth() - getPaddingRight())) {
				int pos = (int) ((x - getPaddingLeft()) * currentTexts.length / (getWidth()
						- getPaddingLeft() - getPaddingRight()));
				handleTouchMove(pos);
			}
		}
		return true;
	}

	/**
	 * Shows the prompt on the first move of a drag and updates its text. It notifies the listener
	 * under the same indexes rule as onClick and moves the selection only when the child changes.
	 * Any pos at or past the end is ignored.
	 */
	public void handleTouchMove(int pos) {
		if (pos < currentTexts.length) {
			String key = currentTexts[pos];
			if (txtPrompt.getVisibility() == View.GONE) {
				txtPrompt.setVisibility(View.VISIBLE);
				MyAnimationUtil.show(txtPrompt);
				setPromptViewLocation();
			}
			txtPrompt.setText(key);
			if (onIndexPressedListener != null && indexes != null
					&& indexes.contains(key)) {
				onIndexPressedListener.onIndexPressed(key, indexes.indexOf(key));
			}
			// getChildAt returns null before the children are built or when currentTexts has just
			// been replaced, so this skips the selection change in that case.
			View clicked = getChildAt(pos);
			if (clicked != null && lastClickedView != clicked) {
				if (lastClickedView != null) {
					lastClickedView.setSelected(false);
				}
				clicked.setSelected(true);
				lastClickedView = clicked;
			}
		}
	}

	/**
	 * Centres the prompt horizontally over a horizontal bar, using window coordinates because the
	 * prompt lives in the decor view.
	 */
	private void setPromptViewLocation() {
		if (getOrientation() == LinearLayout.HORIZONTAL) {
			// fix the location if orientation is horizontal
			int[] location = new int[2];
			getLocationInWindow(location);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) txtPrompt
					.getLayoutParams();
			// Subtraction binds tighter than the shift, so this is half the leftover width. For
			// example, a bar at x=40 that is 400 wide, with a 360-pixel prompt, gives 40 + 20 =
			// 60.
			int left = location[0] + (getWidth() - lp.width >> 1);
			lp.leftMargin = left;
			txtPrompt.requestLayout();
		}
	}

	public void setOnIndexPressedListener(
			OnIndexPressedListener onIndexPressedListener) {
		this.onIndexPressedListener = onIndexPressedListener;
	}

	public void setOnIndexFocusChangedListener(
			OnIndexFocusChangedListener onIndexFocusChangedListener) {
		this.onIndexFocusChangedListener = onIndexFocusChangedListener;
	}

	public String[] getCurrentTexts() {
		return currentTexts;
	}

	/**
	 * Replaces the entries, resets indexes to all of them, which overrides an earlier setIndexes
	 * call, and schedules a rebuild of the children on the next pre-draw.
	 */
	public void setCurrentTexts(String[] currentTexts) {
		this.currentTexts = currentTexts;
		setAllIndexes();
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	/**
	 * onIndexPressedStart and onIndexPressedEnd bracket each touch gesture; onIndexPressed may
	 * fire many times in between as the finger moves.
	 */
	public interface OnIndexPressedListener {
		void onIndexPressed(String text, int position);

		void onIndexPressedStart();

		void onIndexPressedEnd();

	}

	public interface OnIndexFocusChangedListener {
		void onIndexFocusChanged(View v, boolean hasFocus);
	}
}

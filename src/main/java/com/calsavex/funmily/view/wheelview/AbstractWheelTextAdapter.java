/*
 * Builds item views for WheelView. getItem rejects indices outside 0..getItemsCount()-1, reuses a
 * TextView passed back to it, fills it with the subclass's text and applies one shared style.
 * setTextSize affects only the views bound after it is called.
 */
package com.calsavex.funmily.view.wheelview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are one-line TextViews; subclasses give the count and the texts.
 */
public abstract class AbstractWheelTextAdapter {
	public static final int DEFAULT_TEXT_SIZE = 24;
	public static final int DEFAULT_TEXT_COLOR = 0xFF333333;

	protected Context context;
	private int textSize = DEFAULT_TEXT_SIZE;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	/** Text size in sp */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		// One line keeps every item the same height, which matters because WheelView measures the
		// height from item 0 only.
		view.setLines(1);
	}

	/** The view of item index, reusing convertView when it is a TextView; null out of range. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		CharSequence text = getItemText(index);
		// A null text becomes empty, so a reused view never keeps its old text.
		view.setText(text == null ? "" : text);
		configureTextView(view);
		return view;
	}
}

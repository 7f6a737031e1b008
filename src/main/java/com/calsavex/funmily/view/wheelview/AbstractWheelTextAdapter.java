package com.calsavex.funmily.view.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items of a wheel as text: a subclass gives the count and each item's text.
 */
public abstract class AbstractWheelTextAdapter {

	protected Context context;
	private int textSize = 18;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract CharSequence getItemText(int index);

	public abstract int getItemsCount();

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** The view of one item */
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		configureTextView(view);
		CharSequence text = getItemText(index);
		view.setText(text == null ? "" : text);
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setLines(1);
	}
}

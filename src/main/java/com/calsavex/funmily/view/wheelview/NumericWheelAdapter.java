/*
 * Maps wheel index i to the number minValue+i, so the values 1..12 give 12 items, with index 0
 * showing "1".
 */
package com.calsavex.funmily.view.wheelview;

import android.content.Context;

/**
 * Items are the whole numbers minValue..maxValue; both ends may be changed later, followed by
 * WheelView.setViewAdapter to show the new range.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	public int minValue;
	public int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// If maxValue is below minValue, the count is zero or negative and getItem returns null
		// for every index.
		return maxValue - minValue + 1;
	}
}

package com.calsavex.funmily.view.wheelview;

import android.content.Context;

/**
 * The numbers minValue..maxValue; both may be changed while in use.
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
		return maxValue - minValue + 1;
	}
}

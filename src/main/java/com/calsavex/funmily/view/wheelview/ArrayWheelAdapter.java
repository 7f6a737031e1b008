/*
 * Shows array elements as wheel items. CharSequence elements pass through as they are, and the
 * rest become text through String.valueOf, so a null element shows as "null".
 */
package com.calsavex.funmily.view.wheelview;

import android.content.Context;

/**
 * Items are the elements of an array, shown by their toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			T item = items[index];
			return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}

/*
 * WheelView passes itself together with the previous and the new item index.
 */
package com.calsavex.funmily.view.wheelview;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

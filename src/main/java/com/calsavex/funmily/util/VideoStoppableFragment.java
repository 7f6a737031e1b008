package com.calsavex.funmily.util;

/**
 * A page that plays videos inline and can be told to stop them (when it is left).
 */
public interface VideoStoppableFragment {
	void stopVideo();
}

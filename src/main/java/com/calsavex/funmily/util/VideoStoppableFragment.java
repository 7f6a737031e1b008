/*
 * A single-method contract that callers use to halt playback in an implementing fragment.
 */
package com.calsavex.funmily.util;

/**
 * A fragment that plays video and can be told to stop it, e.g. when its page is left.
 */
public interface VideoStoppableFragment {
	void stopVideo();
}

/*
 * Contract for a camera recorder: startRecord and isCamAvailable report with a boolean, and the
 * other methods return nothing.
 */
package com.calsavex.funmily.util;

/**
 * A camera recording: start, stop, keep or drop it.
 */
public interface RecordInterface {
	boolean startRecord();

	void stopRecord();

	void saveRecord();

	void dropRecord();

	boolean isRecording();

	void release();

	boolean isCamAvailable();
}

/*
 * Writes each message to the Android log under one tag and keeps the latest lines in a bounded
 * list that getLogs copies out. Each stored line carries a level letter and the tag.
 */
package com.lorvalio.ysmplayer.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Logs under one tag and keeps the latest lines, so a test run can hand its log to the app.
 */
public class SimpleLogUtil {
	private static final int MAX_LINES = 500;

	private final String tag;
	/**
	 * keep holds this list to MAX_LINES by dropping the oldest line. Both keep and getLogs are
	 * synchronized, so they share the object's lock.
	 */
	private final LinkedList<String> lines = new LinkedList<String>();

	public SimpleLogUtil(String tag) {
		this.tag = tag;
	}

	public void info(String format, Object... args) {
		Log.i(tag, keep("I", format, args));
	}

	public void warn(String format, Object... args) {
		Log.w(tag, keep("W", format, args));
	}

	public void error(String format, Object... args) {
		Log.e(tag, keep("E", format, args));
	}

	/** The latest maxCount lines, oldest first. */
	public synchronized List<String> getLogs(int maxCount) {
		int from = Math.max(0, lines.size() - maxCount);
		return new ArrayList<String>(lines.subList(from, lines.size()));
	}

	private synchronized String keep(String level, String format, Object... args) {
		// With no args the format is used as is, so a '%' in a plain message is never parsed.
		String text = args.length == 0 ? format : String.format(format, args);
		lines.add(level + "/" + tag + ": " + text);
		if (lines.size() > MAX_LINES) {
			lines.removeFirst();
		}
		return text;
	}
}

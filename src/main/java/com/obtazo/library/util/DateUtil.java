/*
 * Formats epoch milliseconds as a calendar day in the device's default time zone, using a new
 * formatter on each call.
 */
package com.obtazo.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * The day of a time in ms, "yyyy-MM-dd".
     */
    public static String getDate(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }
}

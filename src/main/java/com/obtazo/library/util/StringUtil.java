/*
 * String checks and formatting that treat the literal "null" as a missing value.
 */
package com.obtazo.library.util;

import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtil {

    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    private StringUtil() {
    }

    /**
     * null and JSON's "null" become "".
     */
    public static String ConvertNull(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    /**
     * Milliseconds as "mm:ss" (minutes go past 59 for long media).
     */
    public static String MsToSecond(int ms) {
        int s = Math.max(ms, 0) / 1000;
        // For example, 125000 ms gives s = 125, so "02:05", and 3725000 ms gives "62:05"; negative
        // input counts as 0.
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only strings and the exact literal "null" count as empty, but " null " with
        // spaces does not.
        return s == null || s.trim().length() == 0 || "null".equals(s);
    }

    /**
     * An 11 digit mainland mobile number.
     */
    public static boolean isMobile(String s) {
        // The input is trimmed first, and the pattern needs a 1 followed by exactly 10 more
        // digits.
        return s != null && MOBILE.matcher(s.trim()).matches();
    }
}

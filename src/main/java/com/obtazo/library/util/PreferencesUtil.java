/*
 * Reads and writes one private preferences file, named by NAME, through the application instance.
 * Writes use apply, so a value is readable at once and is saved to disk in the background.
 */
package com.obtazo.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.library.abs.AbsApplication;

/**
 * The app's default key/value settings.
 */
public final class PreferencesUtil {

    private static final String NAME = "obtazo_preferences";

    private PreferencesUtil() {
    }

    private static SharedPreferences sp() {
        return AbsApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void writeString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void writeBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void writeInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static String readString(String key) {
        // A missing key reads as null.
        return sp().getString(key, null);
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void delete(String key) {
        sp().edit().remove(key).apply();
    }
}

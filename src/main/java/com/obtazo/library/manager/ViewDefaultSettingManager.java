/*
 * The static fields start at Java defaults, 0 or null, and so mean "keep the widget's own look"
 * until app code assigns a value.
 */
package com.obtazo.library.manager;

/**
 * App-wide looks of the library's refresh headers and load-more footers; 0 or null keeps the
 * widget's own.
 */
public final class ViewDefaultSettingManager {

    public static int refresh_icon_res;
    public static String loadmore_text_nomore;
    public static String loadmore_text_loading;
    public static int loadmore_text_color;
    /**
     * In sp.
     */
    public static int loadmore_text_size;

    private ViewDefaultSettingManager() {
    }
}

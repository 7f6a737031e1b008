/*
 * Defines the intent action strings that the box connection service broadcasts locally, and builds
 * IntentFilter objects that receivers register with to get them. addBoxConnAction groups most of
 * the actions into one filter for screens that follow the box session. addBoxNameChange gives a
 * filter for name updates alone. Each call builds a new filter, so a caller can register or extend
 * its own copy without affecting other callers.
 */
package com.calsavex.funmily.service;

import android.content.IntentFilter;

public final class BoxConnActions {
    /**
     * Carries the raw socket text in the String extra "content".
     */
    public final static String ACTION_ON_RECEIVE = "com.calsavex.funmily.ACTION_ON_RECEIVE";
    public final static String ACTION_ON_DISCONNECT = "com.calsavex.funmily.ACTION_ON_DISCONNECT";
    public final static String ACTION_ON_SONG_CHANGE = "com.calsavex.funmily.ACTION_ON_SONG_CHANGE";
    public final static String ACTION_ON_SONG_PAUSE = "com.calsavex.funmily.ACTION_ON_SONG_PAUSE";
    public final static String ACTION_ON_SONG_RESUME = "com.calsavex.funmily.ACTION_ON_SONG_RESUME";
    public final static String ACTION_ON_SONG_RESTART = "com.calsavex.funmily.ACTION_ON_SONG_RESTART";
    public final static String ACTION_ON_CAMERA_CLOSE = "com.calsavex.funmily.ACTION_ON_CAMERA_CLOSE";
    public final static String ACTION_ON_CAMERA_OPEN = "com.calsavex.funmily.ACTION_ON_CAMERA_OPEN";

    /**
     * Carries the new volume in the int extra "vol".
     */
    public final static String ACTION_ON_VOLUME_CHANGE = "com.calsavex.funmily.ACTION_ON_VOLUME_CHANGE";
    public final static String ACTION_ON_BOX_ONLINE = "com.calsavex.funmily.ACTION_ON_BOX_ONLINE";
    public final static String ACTION_ON_BOX_OFFLINE = "com.calsavex.funmily.ACTION_ON_BOX_OFFLINE";
    public final static String ACTION_ON_SONG_ORIGINAL = "com.calsavex.funmily.ACTION_ON_SONG_ORIGINAL";
    public final static String ACTION_ON_SONG_ACC = "com.calsavex.funmily.ACTION_ON_SONG_ACC";
    /**
     * Carries the new name in the String extra "name"; the service writes the name to preferences
     * before sending it.
     */
    public final static String ACTION_ON_BOX_NAME_CHANGE = "com.calsavex.funmily.ACTION_ON_BOX_NAME_CHANGE";
    public final static String ACTION_ON_BOX_PLAYBACK_ON = "com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_ON";
    public final static String ACTION_ON_BOX_PLAYBACK_OFF = "com.calsavex.funmily.ACTION_ON_BOX_PLAYBACK_OFF";
    /**
     * The string value has no "BOX_" segment, unlike the constant name; intent matching compares
     * the value, so receivers must use this constant rather than a string built from the name.
     */
    public final static String ACTION_ON_BOX_ON_RECORD_CHANGE = "com.calsavex.funmily.ACTION_ON_RECORD_CHANGE";
    public final static String ACTION_ON_BOX_APP_BACKGROUND = "com.calsavex.funmily.ACTION_ON_BOX_APP_BACKGROUND";
    public final static String ACTION_ON_BOX_APP_Foreground = "com.calsavex.funmily.ACTION_ON_BOX_APP_Foreground";
    public final static String ACTION_ON_BOX_LAN_DISCONNECT = "com.calsavex.funmily.ACTION_ON_BOX_LAN_DISCONNECT";
    public static final String ACTION_ON_BOX_LIVE_CLOSED = "com.calsavex.funmily.ACTION_ON_BOX_LIVE_CLOSED";
    public final static String ACTION_ON_BOX_LIVE_OPEN = "com.calsavex.funmily.ACTION_ON_BOX_LIVE_OPEN";
    public final static String ACTION_ON_BOX_NOT_CONNECTED = "com.calsavex.funmily.ACTION_ON_BOX_NOT_CONNECTED";
    public final static String ACTION_ON_BOX_CONNECTED = "com.calsavex.funmily.ACTION_ON_BOX_CONNECTED";
    public final static String ACTION_ON_BOX_SEARCHING = "com.calsavex.funmily.ACTION_ON_BOX_SEARCHING";

    /** box connection intent filter **/
    public static IntentFilter addBoxConnAction() {
        // This filter leaves out ACTION_ON_BOX_ONLINE, ACTION_ON_BOX_OFFLINE,
        // ACTION_ON_BOX_NOT_CONNECTED, ACTION_ON_BOX_CONNECTED and ACTION_ON_BOX_SEARCHING. A
        // receiver registered with only this filter never gets those actions and must add them
        // itself if it needs them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BoxConnActions.ACTION_ON_RECEIVE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_DISCONNECT);
        intentFilter.addAction(BoxConnActions.ACTION_ON_SONG_CHANGE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_SONG_PAUSE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_SONG_RESUME);
        intentFilter.addAction(BoxConnActions.ACTION_ON_SONG_RESTART);
        intentFilter.addAction(BoxConnActions.ACTION_ON_CAMERA_CLOSE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_CAMERA_OPEN);
        intentFilter.addAction(BoxConnActions.ACTION_ON_VOLUME_CHANGE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_SONG_ACC);
        intentFilter.addAction(BoxConnActions.ACTION_ON_SONG_ORIGINAL);
        // The name action is also in this filter, so a session-wide receiver gets name changes
        // without also registering addBoxNameChange.
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_NAME_CHANGE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_PLAYBACK_ON);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_PLAYBACK_OFF);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_ON_RECORD_CHANGE);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_APP_BACKGROUND);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_APP_Foreground);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_LAN_DISCONNECT);

        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_LIVE_CLOSED);
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_LIVE_OPEN);
        return intentFilter;
    }

    /** box name change intent filter **/
    public static IntentFilter addBoxNameChange() {
        // A single-action filter for receivers that only need to refresh the displayed box name.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BoxConnActions.ACTION_ON_BOX_NAME_CHANGE);
        return intentFilter;
    }
}

/*
 * Holds a single app-wide hook reached through getInstance(); no code here sets instance, so it
 * stays null until a subclass assigns the protected field, and every caller must allow for that
 * null.
 */
package com.obtazo.library.abs;

import android.os.Bundle;

import com.obtazo.library.interfaces.ActivityInterface;

/**
 * Hook the app installs (instance) to act on every base activity's onCreate (before the
 * framework's) and setContentView.
 */
public abstract class AbsActivityCompat {

    protected static AbsActivityCompat instance;

    /**
     * null until the app installs one.
     */
    public static AbsActivityCompat getInstance() {
        return instance;
    }

    public abstract void onCreate(ActivityInterface activity, Bundle savedInstanceState);

    public abstract void onSetContentView(ActivityInterface activity);
}

package com.obtazo.library.abs;

/**
 * Base of the app's screens: {@link AbsFragmentActivity} (animation-gated starts and finish,
 * edge fling back, title bar, menu dialog, activity registry) under the name the app uses.
 */
public abstract class AbsActivity extends AbsFragmentActivity {
}

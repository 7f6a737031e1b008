/*
 * Lets the library reach the hosting activity and its decor view, read and set finish-animation
 * flags, and register or remove OnActivityResultListener objects. Storing and calling these is
 * left to the implementation.
 */
package com.obtazo.library.interfaces;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * What the library needs of a base activity.
 */
public interface ActivityInterface {

    Activity getActivity();

    ViewGroup getDecorView();

    boolean hasFinishAnimation();

    void setHasFinishAnimation(boolean hasFinishAnimation);

    void setIsStarting(boolean isStarting);

    void onFinishAnimation(boolean hasSwipeFinish);

    void addOnActivityResultListeners(OnActivityResultListener onActivityResultListener);

    void removeOnActivityResultListener(OnActivityResultListener onActivityResultListener);

    void finish();
}

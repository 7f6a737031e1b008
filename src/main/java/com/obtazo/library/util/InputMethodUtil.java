/*
 * Hides or shows the soft keyboard through the system InputMethodManager, reached via the
 * application instance. hideInputMethod needs a window token, which it takes from the current
 * activity that AbsActivityManager reports; showInputMethod works on the view it is given.
 */
package com.obtazo.library.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.interfaces.ActivityInterface;

/**
 * Soft keyboard of the current activity.
 */
public final class InputMethodUtil {

    private InputMethodUtil() {
    }

    private static InputMethodManager imm() {
        return (InputMethodManager) AbsApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideInputMethod() {
        ActivityInterface current = AbsActivityManager.getInstance().getCurrentActivity();
        // With no current activity there is no window to take a token from, so nothing happens.
        if (current == null) {
            return;
        }
        Activity activity = current.getActivity();
        View focus = activity.getCurrentFocus();
        // When no view has focus, the decor view's token is used, which still names the activity's
        // window.
        View v = focus != null ? focus : activity.getWindow().getDecorView();
        imm().hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showInputMethod(TextView view) {
        // The view is made focusable and given focus first, so showSoftInput has a focused view to
        // attach the keyboard to.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        imm().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}

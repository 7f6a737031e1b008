/*
 * Fades a view in or out over 300 ms with alpha animations. hide sets the view GONE only when its
 * fade ends. show cancels a pending fade-out on a view that is still visible, so the two calls can
 * follow each other in any order.
 */
package com.obtazo.library.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fade a view in or out.
 */
public final class MyAnimationUtil {

    private static final int DURATION = 300;

    private MyAnimationUtil() {
    }

    public static void show(View view) {
        // On a view that is already visible, any running animation, such as a fade-out from hide,
        // is detached from its listener before it is cleared, so its end callback cannot set the
        // view GONE.
        if (view.getVisibility() == View.VISIBLE) {
            Animation running = view.getAnimation();
            if (running != null) {
                running.setAnimationListener(null);
                view.clearAnimation();
            }
            return;
        }
        view.setVisibility(View.VISIBLE);
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(DURATION);
        view.startAnimation(a);
    }

    public static void hide(final View view) {
        // A view that is not visible has nothing to fade, so a second hide while one is running is
        // ignored.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(DURATION);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view keeps its space during the fade and becomes GONE only when the fade
                // finishes.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(a);
    }
}

/*
 * Makes the app's animation interpolators, chosen by an integer type, and resets a view that was
 * animated.
 */
package com.ixbeto.glideapp.Utils;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * The app's view animation curves.
 */
public class GlideViewAnimator {

    /**
     * Type 1 overshoots the end by the given tension; any other type decelerates by it.
     */
    public static TimeInterpolator createInterpolator(int type, float factor) {
        // Type 1 with factor 2 gives an overshoot with tension 2; type 0 with factor 2 gives an
        // ease-out stronger than the default factor of 1.
        return type == 1 ? new OvershootInterpolator(factor) : new DecelerateInterpolator(factor);
    }

    /**
     * Type 1 decelerates; any other type accelerates, then decelerates.
     */
    public static TimeInterpolator createDefaultInterpolator(int type) {
        return type == 1 ? new DecelerateInterpolator() : new AccelerateDecelerateInterpolator();
    }

    /**
     * Stops the view's animations and leaves it as it was before them: scale 1, no translation.
     */
    public static void clearAnimation(View view) {
        // A null view is ignored. Alpha and rotation are left as they are.
        if (view != null) {
            // The property animator is cancelled first, so it stops writing scale and translation
            // before they are reset.
            view.animate().cancel();
            view.clearAnimation();
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
        }
    }
}

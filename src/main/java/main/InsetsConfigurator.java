/*
 * Sets the given controller so hidden system bars reappear transiently on an edge swipe;
 * WindowInsetsController exists only from API 30.
 */
package main;

import android.view.WindowInsetsController;

/**
 * API 30 helper for the hidden system bars: a swipe from the edge shows them for a while.
 */
public final class InsetsConfigurator {

    public static void apply(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}

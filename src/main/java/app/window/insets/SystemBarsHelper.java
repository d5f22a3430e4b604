/*
 * Shows the inset types in mask 8 through the given WindowInsetsController.
 */
package app.window.insets;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void showSystemBars(WindowInsetsController insetsController) {
        insetsController.show(8);
    }
}

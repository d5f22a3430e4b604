/*
 * Adds a toggle for decor visibility bit 16 on top of the light status bar controller. Turning it
 * on clears window flag 134217728, adds the sign-bit window flag and sets bit 16. Turning it off
 * clears bit 16 alone and leaves the window flags unchanged.
 */
package app.window.insets;

import android.view.View;
import android.view.Window;

public final class FullscreenController extends LightStatusBarController {
    public FullscreenController(Window window, View view) {
        super(window, view);
    }

    @Override
    public final void setFullscreen(boolean enabled) {
        if (enabled) {
            Window window = this.window;
            window.clearFlags(134217728);
            window.addFlags(Integer.MIN_VALUE);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(16 | decorView.getSystemUiVisibility());
            return;
        }
        clearSystemUiFlags(16);
    }
}

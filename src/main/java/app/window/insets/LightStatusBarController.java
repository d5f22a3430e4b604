/*
 * Toggles decor visibility bit 8192. Enabling it clears window flag 67108864, adds the sign-bit
 * window flag (Integer.MIN_VALUE) and ORs 8192 into the visibility. Disabling it only clears 8192,
 * so the window flags stay as they were.
 */
package app.window.insets;

import android.view.View;
import android.view.Window;

public abstract class LightStatusBarController extends LegacyWindowFlags {
    public LightStatusBarController(Window window, View view) {
        super(window, view);
    }

    @Override
    public final void setLightStatusBar(boolean enabled) {
        if (enabled) {
            Window window = this.window;
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(8192 | decorView.getSystemUiVisibility());
            return;
        }
        clearSystemUiFlags(8192);
    }
}

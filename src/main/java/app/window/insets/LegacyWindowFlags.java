/*
 * Base class for controllers that change system UI through a window's decor-view visibility bits
 * and window flags, keeping the window and a view for that. The status-bar and fullscreen
 * controllers build on clearSystemUiFlags.
 */
package app.window.insets;

import android.view.View;
import android.view.Window;

import compat.ControllerBase;

public abstract class LegacyWindowFlags extends ControllerBase {
    public final Window window;
    public final View view;

    public LegacyWindowFlags(Window window, View view) {
        super(6);
        this.window = window;
        this.view = view;
    }

    public final void clearSystemUiFlags(int flags) {
        View decorView = this.window.getDecorView();
        // Clears only the given bits, since flags ^ -1 is ~flags. For example, visibility 8208
        // with flags 16 becomes 8192.
        decorView.setSystemUiVisibility((flags ^ -1) & decorView.getSystemUiVisibility());
    }

    @Override
    public final void applySystemUiFlags() {
        // The mask 8 passes only when type is 8, so each call runs just the focus step. A view in
        // edit mode, or one that checks as a text editor, gets focus. Otherwise the window's
        // focused view is used, falling back to the content view. The androidx d_2 task is posted
        // to that view when its window has focus.
        for (int type = 1; type <= 256; type <<= 1) {
            if ((8 & type) != 0) {
                Window window = this.window;
                if (type == 1) {
                    clearSystemUiFlags(4);
                    window.clearFlags(1024);
                } else if (type == 8) {
                    View decorView = this.view;
                    if (decorView.isInEditMode() || decorView.onCheckIsTextEditor()) {
                        decorView.requestFocus();
                    } else {
                        decorView = window.getCurrentFocus();
                    }
                    if (decorView == null) {
                        decorView = window.findViewById(android.R.id.content);
                    }
                    if (decorView != null && decorView.hasWindowFocus()) {
                        decorView.post(new androidx.activity.d_2(5, decorView));
                    }
                } else if (type == 2) {
                    clearSystemUiFlags(2);
                }
            }
        }
    }
}

/*
 * Forwards a long press on the level view to MainActivity.onDmpSetOffset, passing the pressed
 * view.
 */
package main;

import android.view.View;

import jp.garmerix.jaltetor.MainActivity;

/**
 * Long press on the level view opens the DMP offset dialog (zero compass, pitch and roll).
 */
public final class LevelLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public LevelLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        activity.onDmpSetOffset(v);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}

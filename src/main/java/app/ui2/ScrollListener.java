/*
 * Hides the support action bar after the content has scrolled down by more than the header's
 * height, and shows it again after the same distance up. Scroll deltas accumulate in the
 * activity's scrollPosition. Each scroll event also hides the activity's controls unless
 * scrollLocked is set.
 */
package app.ui2;

import android.view.View;

import jp.garmerix.jaltetor.MainActivity;

import androidx.appcompat.app.ActionBar;

public final class ScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public ScrollListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity mainActivity = this.activity;
        // Example: with a 100 px header, scrolling down 60 then 50 gives 110, which hides the bar
        // and resets to 0. The reset means each toggle needs a full header height of movement in
        // one direction.
        mainActivity.scrollPosition += scrollY - oldScrollY;
        if (mainActivity.scrollPosition > mainActivity.headerLayout.getHeight()) {
            ActionBar actionBar = mainActivity.getSupportActionBar();
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
            mainActivity.scrollPosition = 0;
        } else if (mainActivity.scrollPosition < (-mainActivity.headerLayout.getHeight())) {
            ActionBar actionBar2 = mainActivity.getSupportActionBar();
            if (actionBar2 != null) {
                if (!actionBar2.isShowing()) {
                    actionBar2.show();
                }
            }
            mainActivity.scrollPosition = 0;
        }
        if (!mainActivity.scrollLocked) {
            mainActivity.setControlsVisible(false);
        }
    }
}

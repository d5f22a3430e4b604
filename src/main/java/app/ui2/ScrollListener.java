package app.ui2;

import android.view.View;

import e.SlidingPanelFragment;

import jp.garmerix.jaltetor.MainActivity;

import provider.FragmentProvider;

/**
 * Collapses or expands the sliding panel once the user scrolls more than one header height in one
 * direction. For example, with a 120 px header, downward steps of 50 and 80 total 130 and collapse
 * it.
 */
public final class ScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public ScrollListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity mainActivity = this.activity;
        mainActivity.scrollDelta += scrollY - oldScrollY;
        if (mainActivity.scrollDelta > mainActivity.headerView.getHeight()) {
            FragmentProvider fragmentProvider = (FragmentProvider) mainActivity.getFragmentProvider();
            if (fragmentProvider != null) {
                SlidingPanelFragment slidingPanelFragment = (SlidingPanelFragment) fragmentProvider;
                if (!slidingPanelFragment.collapsed) {
                    slidingPanelFragment.collapsed = true;
                    slidingPanelFragment.applyState(false);
                }
            }
            // The delta resets after each threshold crossing, even with no fragment, so the next
            // toggle needs another full header height.
            mainActivity.scrollDelta = 0;
        } else if (mainActivity.scrollDelta < (-mainActivity.headerView.getHeight())) {
            FragmentProvider fragmentProvider2 = (FragmentProvider) mainActivity.getFragmentProvider();
            if (fragmentProvider2 != null) {
                SlidingPanelFragment slidingPanelFragment2 = (SlidingPanelFragment) fragmentProvider2;
                if (slidingPanelFragment2.collapsed) {
                    slidingPanelFragment2.collapsed = false;
                    slidingPanelFragment2.applyState(false);
                }
            }
            mainActivity.scrollDelta = 0;
        }
        // Any scroll hides the controls unless the panel is pinned.
        if (!mainActivity.panelState.pinned) {
            mainActivity.setControlsVisible(false);
        }
    }
}

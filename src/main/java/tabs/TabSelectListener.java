/*
 * Reacts to tab selection on two screens that share one listener class. The kind chosen at
 * construction decides how the untyped activity is cast and which selection mode is ended. Only
 * onTabSelected acts; unselect and reselect do nothing.
 */
package tabs;

import com.google.android.material.tabs.TabLayout;

import jaltetor.datalist.DataListFragment;
import jaltetor.datalist.FileListController;
import jp.garmerix.jaltetor.DataActivity;
import jp.garmerix.jaltetor.SDFileActivity;

/**
 * Tab changes of the file screens. Kind 1 (DataActivity): the selection mode of the left tab ends
 * and the "new waypoint" button shows on the first tab only. Kind 2 (SDFileActivity): the
 * selection mode ends and the page index follows the tab.
 */
public final class TabSelectListener implements TabLayout.OnTabSelectedListener {
    /**
     * Cast according to kind, to DataActivity for 1 and SDFileActivity otherwise, so pairing an
     * activity with the wrong kind throws ClassCastException on the first tab change.
     */
    public final Object activity;
    public final int kind;

    public TabSelectListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // Any kind other than 1 takes the SDFileActivity branch.
        if (kind == 1) {
            DataListFragment.finishActionMode();
            ((DataActivity) activity).setFabVisible(tab.getPosition() == 0);
        } else {
            // The static action mode is null while no selection is active, so it is finished only
            // when one exists.
            if (FileListController.actionMode != null) {
                FileListController.actionMode.finish();
            }
            ((SDFileActivity) activity).currentPage = tab.getPosition();
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}

/*
 * Switches the main screen into and out of a map-adjustment action mode. Creating the mode hides
 * the device selector and scrolls the status pane to the map, then locks scrolling. It also
 * detaches the map presenter's track source and search thread, resets both seek bars to their
 * midpoint and places the longitude bar by screen orientation. Destroying the mode reverses these
 * steps and makes the activity the presenter's source again. The activity's actionMode field is
 * shared state: creating checks it for null before saving the map position, and destroying clears
 * it.
 */
package app.ui2;

import android.content.res.Configuration;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

import app.map.MapPresenter;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * MainActivity の ActionMode ライフサイクルコールバック。
 * 開始・終了時にシークバー、スクロール、地図のリスナーの状態を切り替える。
 */
public final class MapActionModeCallback implements ActionMode.Callback {

    /**
     * Map position captured when the mode starts with no recorded action mode; left unchanged if
     * the presenter reports no position.
     */
    public double savedLatitude;
    public double savedLongitude;

    public final MainActivity activity;

    public MapActionModeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MainActivity a = activity;

        // レイアウトとスクロール位置を調整
        a.deviceSelectLayout.setVisibility(View.GONE);
        View scroll_view = a.statusScroll;
        View header = (LinearLayout) a.findViewById(R.id.lyHeader);
        int top = a.mapLayout.getTop() + a.mapLayout.getMeasuredHeight();
        // Puts the header just above the map's bottom edge; e.g. map top 100 and height 600 with
        // header 80 gives scrollY 620.
        scroll_view.setScrollY(top - header.getHeight());
        a.statusScroll.setScrollingEnabled(false);
        try {
            MapPresenter presenter = a.mapPresenter;
            // Both presenter hooks are cleared before updateListeners so map updates stop feeding
            // the activity while the bars are in use; an exception here is ignored so the seek-bar
            // setup still runs.
            presenter.trackSource = null;
            presenter.searchThread = null;
            presenter.updateListeners();
        } catch (Exception e) {
        }
        // Listeners are removed first so the reset to 50 does not call back into the activity,
        // then reattached after the bars are placed.
        a.lonSeek.setOnSeekBarChangeListener(null);
        a.latSeek.setOnSeekBarChangeListener(null);

        a.lonSeek.setProgress(50);
        a.latSeek.setProgress(50);

        // 画面の向きに応じてシークバーを上端または下端に配置する
        if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Copies the bar's current layout params so only the gravity changes.
            FrameLayout.LayoutParams pam = new FrameLayout.LayoutParams(a.lonSeek.getLayoutParams());
            pam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            a.lonSeek.setLayoutParams(pam);
        } else {
            FrameLayout.LayoutParams pam = new FrameLayout.LayoutParams(a.lonSeek.getLayoutParams());
            pam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            a.lonSeek.setLayoutParams(pam);
        }

        a.lonSeek.setVisibility(View.VISIBLE);
        a.latSeek.setVisibility(View.VISIBLE);
        a.lonSeek.setOnSeekBarChangeListener(a);
        a.latSeek.setOnSeekBarChangeListener(a);

        // Only the first creation saves the position; re-creating while a mode is recorded keeps
        // the earlier saved values.
        if (a.actionMode == null) {
            LatLng curpos = a.mapPresenter.getCurrentLatLng();
            if (curpos != null) {
                savedLongitude = curpos.longitude;
                savedLatitude = curpos.latitude;
            }
        }
        a.actionMode = actionMode;

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Returning false leaves menu item clicks unhandled by this callback.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        MainActivity a = activity;
        try {
            a.deviceSelectLayout.setVisibility(View.VISIBLE);
            a.lonSeek.setVisibility(View.GONE);
            a.latSeek.setVisibility(View.GONE);
            // Scrolling comes back only if the user has not locked it.
            a.statusScroll.setScrollingEnabled(!a.scrollLocked);

            // Cleared before the presenter is reattached, so the next onCreateActionMode saves a
            // fresh position.
            a.actionMode = null;
            MapPresenter presenter = a.mapPresenter;
            presenter.trackSource = a;
            presenter.searchThread = a;
            presenter.updateListeners();
        } catch (Exception e) {
        }
    }
}

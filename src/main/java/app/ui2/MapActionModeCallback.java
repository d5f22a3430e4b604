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

    public double savedLatitude;
    public double savedLongitude;

    public final MainActivity activity;

    /**
     * The activity is held for the callback's whole lifetime, and every UI change goes through its
     * public fields.
     */
    public MapActionModeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MainActivity a = activity;

        // レイアウトとスクロール位置を調整
        a.controlPanel.setVisibility(View.GONE);
        View scroll_view = a.scrollView;
        View header = (LinearLayout) a.findViewById(R.id.lyHeader);
        // Example: a map panel at top 200 with measured height 600 and a header 120 high gives
        // scrollY 680.
        int top = a.mapPanel.getTop() + a.mapPanel.getMeasuredHeight();
        scroll_view.setScrollY(top - header.getHeight());
        a.scrollView.setScrollingEnabled(false);
        try {
            MapPresenter presenter = a.mapPresenter;
            // Track and position callbacks stay detached while the mode is active.
            // onDestroyActionMode reattaches the activity.
            presenter.trackListener = null;
            presenter.positionListener = null;
            presenter.updateListeners();
        } catch (Exception e) {
        }
        // Listeners are removed before the progress is reset to 50, so the reset never reaches the
        // activity's seek handler. They are reattached below.
        a.seekBarX.setOnSeekBarChangeListener(null);
        a.seekBarY.setOnSeekBarChangeListener(null);

        a.seekBarX.setProgress(50);
        a.seekBarY.setProgress(50);

        // 画面の向きに応じてシークバーを上端または下端に配置する
        if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams pam = new FrameLayout.LayoutParams(a.seekBarX.getLayoutParams());
            pam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            a.seekBarX.setLayoutParams(pam);
        } else {
            FrameLayout.LayoutParams pam = new FrameLayout.LayoutParams(a.seekBarX.getLayoutParams());
            pam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            a.seekBarX.setLayoutParams(pam);
        }

        a.seekBarX.setVisibility(View.VISIBLE);
        a.seekBarY.setVisibility(View.VISIBLE);
        a.seekBarX.setOnSeekBarChangeListener(a);
        a.seekBarY.setOnSeekBarChangeListener(a);

        // The position is saved only when no mode is set yet, so a second start keeps the first
        // saved values. A null position leaves the saved values unchanged.
        if (a.actionMode == null) {
            LatLng curpos = a.mapPresenter.getCurrentPosition();
            if (curpos != null) {
                savedLatitude = curpos.b;
                savedLongitude = curpos.a;
            }
        }
        // onDestroyActionMode sets this back to null.
        a.actionMode = actionMode;

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        MainActivity a = activity;
        try {
            a.controlPanel.setVisibility(View.VISIBLE);
            a.seekBarX.setVisibility(View.GONE);
            a.seekBarY.setVisibility(View.GONE);
            // Scrolling comes back only if the user has not locked it.
            a.scrollView.setScrollingEnabled(!a.scrollLocked);

            a.actionMode = null;
            MapPresenter presenter = a.mapPresenter;
            presenter.trackListener = a;
            presenter.positionListener = a;
            presenter.updateListeners();
        } catch (Exception e) {
        }
    }
}

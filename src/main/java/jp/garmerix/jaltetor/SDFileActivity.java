package jp.garmerix.jaltetor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import e.BaseActivity;
import e.SlidingPanelFragment;

import app.ui2.ServiceConnectionHandler;

import app.window.insets.ViewCompatState;

import widget.ToolbarActionBar;

import tabs.TabSelectListener;

import jaltetor.datalist.DataListFragment;
import datalist.DataPagerAdapter;

import jp.garmerix.jaltetor.madoca.R;

import toolbar.FragmentProvider;

/**
 * Tabbed data screen. It binds JalteTorLocationService from onStart until onStop.
 */
public class SDFileActivity extends BaseActivity {

    public int pageIndex = 0;
    public DataPagerAdapter pagerAdapter;
    public boolean serviceBound = false;
    public JalteTorLocationService service = null;
    public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this, 1);

    public FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        pagerAdapter = new DataPagerAdapter(this, fragmentController.getFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        tabLayout.a(new TabSelectListener(this, 2));

        FragmentProvider actionBar = getFragmentProvider();
        if (actionBar != null) {
            actionBar.setHomeUpEnabled(true);
        }
        // In waypoint mode the toolbar title becomes the base-point selection title. The casts
        // assume the provider is a SlidingPanelFragment whose decor toolbar is a ToolbarActionBar.
        if (DataListFragment.waypointMode) {
            SlidingPanelFragment slidingPanel = (SlidingPanelFragment) getFragmentProvider();
            String title = slidingPanel.context.getString(R.string.pref_select_base_point_title);
            ToolbarActionBar toolbarBar = (ToolbarActionBar) slidingPanel.decorToolbar;
            toolbarBar.titleSet = true;
            toolbarBar.title = title;
            // タイトル表示が有効な場合のみツールバーへ反映する
            if ((toolbarBar.displayOptions & 8) != 0) {
                Toolbar toolbar = toolbarBar.toolbar;
                toolbar.setTitle(title);
                if (toolbarBar.titleSet) {
                    ViewCompatState.setPaneTitle(toolbar.getRootView(), title);
                }
            }
        }
        // The floating button is always hidden on this screen.
        fab.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemid = item.getItemId();

        if (itemid == android.R.id.home) {
            this.onBackPressed();
        }
        // Home is handled here and still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // serviceBound prevents a second bind. It is reset only after unbinding in onStop, so each
        // start/stop pair binds once.
        if (!serviceBound) {
            Intent intent = new Intent(SDFileActivity.this, JalteTorLocationService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    public void onStop() {
        if (serviceBound) {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
            serviceBound = false;
        }
        super.onStop();
    }
}

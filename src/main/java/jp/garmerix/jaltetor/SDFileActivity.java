/*
 * Sets up a tabbed data screen: a ViewPager fed by DataPagerAdapter, tabs linked to it, a
 * TabSelectListener for tab changes and a floating button that starts hidden. When the static
 * DataListFragment.waypointMode is set, the action bar title switches to the base-point selection
 * title. The service connection itself is handled by ServiceConnectionHandler, while serviceBound
 * pairs each bind with one unbind.
 */
package jp.garmerix.jaltetor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;


import app.ui2.ServiceConnectionHandler;

import tabs.TabSelectListener;

import jaltetor.datalist.DataListFragment;
import jaltetor.datalist.DataPagerAdapter;

import jp.garmerix.jaltetor.madoca.R;

/**
 * Tabbed data screen. It binds JalteTorLocationService from onStart until onStop.
 */
public class SDFileActivity extends AppCompatActivity {

    public int currentPage = 0;
    public DataPagerAdapter pagerAdapter;
    /**
     * Set when bindService is called in onStart and cleared in onStop, so a repeated onStart does
     * not bind twice and onStop unbinds only after a bind.
     */
    public boolean serviceBound = false;
    public JalteTorLocationService service = null;
    public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this, 1);

    public FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        pagerAdapter = new DataPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // TabSelectListener is created with this activity and the value 2 and receives every tab
        // selection change.
        tabLayout.addOnTabSelectedListener(new TabSelectListener(this, 2));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // In waypoint mode the title becomes the base-point selection title.
        if (DataListFragment.waypointMode && actionBar != null) {
            actionBar.setTitle(getString(R.string.pref_select_base_point_title));
        }
        // The floating button is made invisible on every creation of the screen.
        fab.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemid = item.getItemId();

        // Up acts as back, and the item is still passed on to the superclass handler.
        if (itemid == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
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

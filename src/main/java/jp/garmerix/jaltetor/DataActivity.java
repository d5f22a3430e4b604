package jp.garmerix.jaltetor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import b3.k_2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import jaltetor.datalist.DataListFragment;
import jaltetor.datalist.SectionPagerAdapter;

import e.o_2;
import e.u0_2;

import app.window.insets.w0_2;

import app.ui3.z3_2;

import jp.garmerix.jaltetor.madoca.R;

import r4.v_2;

public class DataActivity extends o_2 {
    public FloatingActionButton fab;
    public SectionPagerAdapter pagerAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        Intent intent = getIntent();
        DataListFragment.pickMode = false;
        if (intent.hasExtra("mode")) {
            DataListFragment.pickMode = intent.getIntExtra("mode", 0) == 1002;
            DataListFragment.waypointMode = intent.getIntExtra("mode", 0) == 1003;
        }
        int i = DataListFragment.pickMode ? 1 : 5;
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.pagerAdapter = new SectionPagerAdapter(this, q.f(), i);
        viewPager.setAdapter(this.pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        this.fab = (FloatingActionButton) findViewById(R.id.fab);

        tabLayout.a(new k_2(this, 1));

        v_2 supportActionBar = o();
        if (supportActionBar != null) {
            supportActionBar.z(true);
            if (DataListFragment.waypointMode) {
                String string = ((u0_2) supportActionBar).a.getString(R.string.pref_select_base_point_title);

                z3_2 toolbarWrapper = (z3_2) ((u0_2) supportActionBar).e;
                toolbarWrapper.g = true;
                toolbarWrapper.h = string;
                if ((toolbarWrapper.b & 8) != 0) {
                    Toolbar toolbar = toolbarWrapper.a;
                    toolbar.setTitle(string);
                    if (toolbarWrapper.g) {
                        w0_2.o(toolbar.getRootView(), string);
                    }
                }
            }
        }
        setFabVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    public final void setFabVisible(boolean z) {
        this.fab.setVisibility((!z || DataListFragment.pickMode) ? 4 : 0);
    }
}

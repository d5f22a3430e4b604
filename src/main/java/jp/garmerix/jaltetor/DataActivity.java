/*
 * Shows the data list as tabbed pages. onCreate reads the launch mode into DataListFragment's
 * static flags, builds the pager with one page in pick mode or five otherwise, links it to the tab
 * bar and shows the floating button unless pick mode hides it.
 */
package jp.garmerix.jaltetor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import tabs.TabSelectListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import jaltetor.datalist.DataListFragment;
import jaltetor.datalist.SectionPagerAdapter;

import jp.garmerix.jaltetor.madoca.R;

public class DataActivity extends AppCompatActivity {
    public FloatingActionButton fab;
    public SectionPagerAdapter pagerAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        Intent intent = getIntent();
        // The flags are static, so they are reset first; otherwise a mode from an earlier launch
        // would carry over when the intent has no "mode" extra.
        DataListFragment.pickMode = false;
        DataListFragment.waypointMode = false;
        if (intent.hasExtra("mode")) {
            // Mode 1002 turns on pickMode and 1003 turns on waypointMode; any other value leaves
            // both false.
            DataListFragment.pickMode = intent.getIntExtra("mode", 0) == 1002;
            DataListFragment.waypointMode = intent.getIntExtra("mode", 0) == 1003;
        }
        int i = DataListFragment.pickMode ? 1 : 5;
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.pagerAdapter = new SectionPagerAdapter(this, getSupportFragmentManager(), i);
        viewPager.setAdapter(this.pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        this.fab = (FloatingActionButton) findViewById(R.id.fab);

        tabLayout.addOnTabSelectedListener(new TabSelectListener(this, 1));

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            if (DataListFragment.waypointMode) {
                String string = getString(R.string.pref_select_base_point_title);
                supportActionBar.setTitle(string);
            }
        }
        setFabVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu item is passed on to other handlers.
        return true;
    }

    public final void setFabVisible(boolean z) {
        // 4 hides the button (View.INVISIBLE) and 0 shows it; pick mode keeps it hidden even when
        // z is true.
        this.fab.setVisibility((!z || DataListFragment.pickMode) ? 4 : 0);
    }
}

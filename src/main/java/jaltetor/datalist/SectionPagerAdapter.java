/*
 * Pager adapter that makes a fresh DataListFragment for each tab position, passing position + 1 as
 * "section_number", and takes the tab titles from a fixed table.
 */
package jaltetor.datalist;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Tabs of the data screen, one DataListFragment per file kind ("section_number" 1 to count; see
 * ListSectionHolder). In pick mode only the waypoint tab is shown.
 */
public final class SectionPagerAdapter extends FragmentPagerAdapter {
    public static final String[] TITLES = {"Waypoint", "GPX", "CSV", "NMEA", "RAW"};
    public final Context context;
    public final int count;

    public SectionPagerAdapter(Context context, FragmentManager fm, int count) {
        // With this behaviour only the visible tab's fragment is resumed; the others go no further
        // than started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        // count must lie between 1 and TITLES.length, because getPageTitle indexes TITLES by
        // position.
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        DataListFragment fragment = new DataListFragment();
        Bundle args = new Bundle();
        // Position 0 becomes section 1, the waypoint tab.
        args.putInt("section_number", position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return count;
    }
}

/*
 * Pager adapter with two fixed tabs. Each page is a new FileListController, and its section_number
 * argument (position + 1) becomes that fragment's sortMode.
 */
package jaltetor.datalist;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Tabs of the receiver SD-card screen: page 0 lists NMEA logs (sortMode 1), page 1 UBX logs
 * (sortMode 2).
 */
public final class DataPagerAdapter extends FragmentPagerAdapter {
    public static final String[] TITLES = {"NMEA", "UBX"};
    public final Activity activity;

    public DataPagerAdapter(Activity activity, FragmentManager fm) {
        // Only the visible page is resumed, so only that tab's onResume starts a listing and sets
        // FileListController.current.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment per call; FragmentPagerAdapter reuses fragments it already holds by
        // position, so this runs about once per page.
        FileListController fragment = new FileListController();
        Bundle args = new Bundle();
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
        return TITLES.length;
    }
}

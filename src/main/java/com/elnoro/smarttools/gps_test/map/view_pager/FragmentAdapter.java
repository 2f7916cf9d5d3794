package com.elnoro.smarttools.gps_test.map.view_pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** The map screen's two pages: the coordinates, then the GPS info. */
public class FragmentAdapter extends FragmentPagerAdapter {

    // Both pages are resumed together: each observes the host's messages from onResume.
    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new CoordinatesFrg() : new GPSInfoFrg();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "COORDINATES" : "GPS INFO";
    }
}

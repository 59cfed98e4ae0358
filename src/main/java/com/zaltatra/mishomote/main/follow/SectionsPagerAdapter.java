/*
 * Feeds the main screen's two-tab pager: page p becomes MainFragment.newInstance(p + 1) and takes
 * its title from TAB_TITLES[p], users first, then artists.
 */
package com.zaltatra.mishomote.main.follow;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zaltatra.mishomote.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order sets the tabs: entry 0 titles page index 1 (users), and entry 1 titles page index
     * 2 (artists).
     */
    private static final int[] TAB_TITLES = new int[]{R.string.tab_users, R.string.tab_artists};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return MainFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Must match the length of TAB_TITLES, or getPageTitle reads past the end of the array.
        return 2;
    }
}

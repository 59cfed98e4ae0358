package com.zaltatra.mishomote.follow.ui.main;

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
     * Order must match page positions: 0 is users and 1 is artists. getPageTitle throws for any
     * position at or past this length.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.tab_users, R.string.tab_artists};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Adds one because FollowFragment treats 1 as users and 2 as artists.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return FollowFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    /**
     * Must not exceed TAB_TITLES.length, or getPageTitle fails for the extra page.
     */
    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }
}

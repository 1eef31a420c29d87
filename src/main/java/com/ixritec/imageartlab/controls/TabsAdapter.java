/*
 * Serves a fixed list of fragments to a pager, one page per list entry.
 */
package com.ixritec.imageartlab.controls;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages through the given fragments in their order; the page index is the list index.
 */
public class TabsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
        // Only the visible page is resumed; the others are held at started, so their onResume runs
        // just when they come into view.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}

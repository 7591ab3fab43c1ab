/*
 * Pager adapter that makes one WalkthroughItemFragment per tutorial file, in list order, with the
 * page count taken from the file list.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.cyretra.essenzaapp.views.WalkthroughItemFragment;

import java.util.List;

/**
 * One WalkthroughItemFragment for each tutorial file.
 */
public class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> files;

    public WalkthroughPagerAdapter(FragmentManager fm, List<String> files, ViewPager pager) {
        super(fm);
        this.files = files;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment from the file at position, which runs from 0 to
        // getCount() - 1.
        return WalkthroughItemFragment.newInstance(files.get(position));
    }

    @Override
    public int getCount() {
        // The list is held as passed, so the count reflects its size at the moment of each call.
        return files.size();
    }
}

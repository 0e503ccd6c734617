/*
 * Feeds a ViewPager two fragments chosen by position. Position 0 gives the wallet and any other
 * position gives the profile, and getPageTitle uses the same test, so each tab label stays paired
 * with its page.
 */
package com.quatatro.nayan.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quatatro.nayan.fragments.ProfileFragment;
import com.quatatro.nayan.fragments.WalletFragment;

/**
 * The driver home's two tabs: the week's earnings and the driver's profile.
 */
public class DriverPagerAdapter extends FragmentPagerAdapter {

    public DriverPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter keeps the fragments it has created in the FragmentManager and calls
        // getItem only for a position it has not built yet, so returning a new instance here is
        // expected.
        return position == 0 ? new WalletFragment() : new ProfileFragment();
    }

    @Override
    public int getCount() {
        // Keep this at 2: positions 0 and 1 are the only cases that getItem and getPageTitle tell
        // apart.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "WALLET" : "PROFILE";
    }
}

/*
 * Supplies the pages of a payments pager: position 0 is the wallet page (PaymentsFragment) and
 * position 1 the payment history page. Each fragment it creates is also kept in a map keyed by
 * position.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;

class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    Context context;
    /**
     * The page count comes from the caller, while getItem builds pages only for positions 0 and 1.
     */
    int pageCount;
    private HashMap<Integer, Fragment> fragments = new HashMap<>();

    public TabPagerAdapter(FragmentManager fm, int pageCount, Context context) {
        super(fm);
        this.context = context;
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Every call builds a new fragment and replaces the map entry for that position. Positions
        // other than 0 and 1 return null and leave the map unchanged.
        Fragment fragment;
        switch (position) {
            case 0: {
                fragment = new PaymentsFragment();
                break;
            }
            case 1: {
                fragment = new PaymentHistoryFragment();
                break;
            }
            default: {
                return null;
            }
        }
        fragments.put(position, fragment);
        return fragment;
    }



    @Override
    public int getCount() {
        return pageCount;
    }
}

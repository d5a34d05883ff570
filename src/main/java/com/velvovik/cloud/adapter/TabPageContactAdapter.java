/*
 * Supplies the pages of a contact tab pager. There is one page per title, and the page titles come
 * from the array. Position 0 gets a ContactCommonFragment and position 2 gets a
 * ContactMemberFragment, both bound to the adapter's mode and enterprise id. Every other position
 * gets an empty Fragment.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.fragmentitem.ContactCommonFragment;
import com.velvovik.cloud.fragmentitem.ContactMemberFragment;

public class TabPageContactAdapter extends FragmentPagerAdapter {

    private String[] mTitles;
    /**
     * Passed unchanged, together with mEntId, to both contact fragments through bindData.
     */
    private int checkMode = 0;
    private int mEntId;

    public TabPageContactAdapter(FragmentManager fm, String[] titles, int mode, int entId) {
        super(fm);

        mTitles = titles;
        checkMode = mode;
        mEntId = entId;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frafment = null;
        // Position 1, and any position past 2, falls through to the default and shows a blank
        // Fragment.
        switch (position) {
            case 0:
                frafment = new ContactCommonFragment();
                ((ContactCommonFragment) frafment).bindData(checkMode, mEntId);
                break;
            case 2:
                frafment = new ContactMemberFragment();
                ((ContactMemberFragment) frafment).bindData(checkMode, mEntId);
                break;
            default:
                frafment = new Fragment();
                break;
        }
        return frafment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array sets getCount, so each position the pager asks for has a title.
        return mTitles[position];
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}

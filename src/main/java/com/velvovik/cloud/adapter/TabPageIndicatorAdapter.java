/*
 * Supplies the four main tab pages and the title and icon for each tab of the page indicator.
 * getItem first looks for a fragment that the FragmentManager already holds under
 * FragmentPagerAdapter's tag for that position, and creates a new one only when none is found. The
 * titles array sets the page count, and the icons array is indexed in parallel with it.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class TabPageIndicatorAdapter extends FragmentPagerAdapter implements
        IconPagerAdapter {

    private String[] mPageTitles;
    private int[] mPageIcons;
    /**
     * The same manager that is handed to super; it is kept here only for the tag lookup in
     * getItem.
     */
    private FragmentManager mManager;

    public TabPageIndicatorAdapter(FragmentManager fm, String[] titles, int[] icons) {
        super(fm);

        mPageTitles = titles;
        mPageIcons = icons;
        mManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        // The tag follows FragmentPagerAdapter's naming with the view id R.id.pager; for position
        // 2 it reads "android:switcher:" + id + ":2". The lookup finds a fragment only if the
        // pager's id is R.id.pager.
        Fragment frafment = mManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        if (frafment == null) {
            switch (position) {
                case 0:
                    frafment = new DialogFragment();
                    break;
                case 1:
                    frafment = new LibraryFragment();
                    break;
                case 2:
                    frafment = new ContactFragment();
                    break;
                case 3:
                    frafment = new SettingFragment();
                    break;
                // Positions past 3 get a blank Fragment.
                default:
                    frafment = new Fragment();
                    break;
            }
        }

        return frafment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles[position];
    }

    @Override
    public int getIconResId(int index) {
        // getCount comes from the titles, so the icons array must be at least as long as the
        // titles array, or an index past its end throws.
        return mPageIcons[index];
    }

    @Override
    public int getCount() {
        return mPageTitles.length;
    }
}

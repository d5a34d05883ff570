/*
 * Supplies the two pages of a library's member screen to a ViewPager: a member list and a
 * department list. Both fragments are bound to the enterprise id and mount id of the one
 * CompareMount given at construction.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.fragmentitem.DepartmentFragment;
import com.velvovik.cloud.fragmentitem.MemberFragment;

/**
 * 库成员的两个标签页：成员、部门
 */
public class TabPageLibMemberAdapter extends FragmentPagerAdapter {

    private final String[] mTitles;
    private final CompareMount mMount;

    public TabPageLibMemberAdapter(FragmentManager fm, String[] titles, CompareMount mount) {
        super(fm);
        mTitles = titles;
        mMount = mount;
    }

    @Override
    public Fragment getItem(int position) {
        // Page 0 is the member list; its third bind argument is passed as 0.
        if (position == 0) {
            MemberFragment fragment = new MemberFragment();
            fragment.bindData(mMount.getEntId(), mMount.getMountId(), 0);
            return fragment;
        }
        // Every position other than 0 gets a department list, so with three titles both page 1 and
        // page 2 would be departments.
        DepartmentFragment fragment = new DepartmentFragment();
        fragment.bindData(mMount.getEntId(), mMount.getMountId());
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public int getCount() {
        // The page count comes from the number of titles, so the caller's array decides how many
        // pages exist.
        return mTitles.length;
    }
}

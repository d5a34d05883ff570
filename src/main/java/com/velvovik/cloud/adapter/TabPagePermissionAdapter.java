/*
 * Supplies the member and department pages of a folder-permission screen to a ViewPager. Each page
 * receives the same FileData in its arguments Bundle and reads it from there.
 */
package com.velvovik.cloud.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment;
import com.velvovik.cloud.fragmentitem.PermissionMemberFragment;

/**
 * 文件夹权限的两个标签页：成员、部门
 */
public class TabPagePermissionAdapter extends FragmentPagerAdapter {

    private final String[] mTitles;
    private final FileData mFileData;

    public TabPagePermissionAdapter(FragmentManager fm, String[] titles, FileData fileData) {
        super(fm);
        mTitles = titles;
        mFileData = fileData;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gets the member page; every other position gets the department page.
        Fragment fragment = position == 0 ? new PermissionMemberFragment() : new PermissionDepartmentFragment();
        Bundle args = new Bundle();
        // The fragments must read the FileData back under this exact key; arguments also survive
        // when the system recreates a fragment.
        args.putParcelable("filedata", mFileData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public int getCount() {
        // The number of titles sets the number of pages, so passing two titles gives the two
        // pages.
        return mTitles.length;
    }
}

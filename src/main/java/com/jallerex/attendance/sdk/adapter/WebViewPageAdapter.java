/*
 * Pager adapter that shows a fixed list of WebViewFragment pages, with a matching list of titles.
 * Page count comes from the fragment list only, so the titles may be shorter or null.
 */
package com.jallerex.attendance.sdk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jallerex.attendance.sdk.fragment.WebViewFragment;

import java.util.List;

/**
 * 分段显示的多个H5页面
 */
public class WebViewPageAdapter extends FragmentPagerAdapter {
    private final List<WebViewFragment> fragments;
    private final List<String> titles;

    public WebViewPageAdapter(FragmentManager fm, List<WebViewFragment> fragments, List<String> titles) {
        super(fm);
        // Both lists are kept by reference; changing them outside alters what the pager returns.
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null title list or a position past its end gives a null title rather than an
        // exception.
        return titles != null && position < titles.size() ? titles.get(position) : null;
    }
}

// Stands in for ViewPagerIndicator's IconPagerAdapter (com.viewpagerindicator): a pager adapter
// that also gives each page's tab icon.
package com.viewpagerindicator;

public interface IconPagerAdapter {

    int getIconResId(int index);

    int getCount();
}

package com.sellelor.calendar;

/**
 * VerticalViewPager的页面适配器
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}

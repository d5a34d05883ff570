// Stands in for ViewPagerIndicator's TabPageIndicator (com.viewpagerindicator): one tab per page
// of the bound ViewPager, titled from the adapter (with its icon for an IconPagerAdapter); a tab
// tap turns the pager, and the current page's tab is shown selected.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    protected final LinearLayout tabLayout;
    protected ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private boolean withAnimation = true;
    private int selectedIndex;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = pager;
        pager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setWithAnimation(boolean withAnimation) {
        this.withAnimation = withAnimation;
    }

    /** Shows or hides the unread mark on the tab at index. */
    public void setUnreadFlag(int index, boolean unread) {
        View tab = tabLayout.getChildAt(index);
        if (tab instanceof TabView) {
            ((TabView) tab).setUnread(unread);
        }
    }

    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            TabView tab = new TabView(getContext(), i);
            tab.setText(title == null ? "" : title);
            if (iconAdapter != null && iconAdapter.getIconResId(i) != 0) {
                // The icon is placed above the title, while the library's TabPageIndicator places
                // it to the title's left.
                tab.setCompoundDrawablesWithIntrinsicBounds(0, iconAdapter.getIconResId(i), 0, 0);
            }
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        selectedIndex = Math.min(viewPager.getCurrentItem(), Math.max(0, adapter.getCount() - 1));
        setCurrentItem(selectedIndex);
    }

    public void setCurrentItem(int item) {
        selectedIndex = item;
        // With no pager bound this still marks the tab. The library's setCurrentItem throws
        // IllegalStateException when no ViewPager is bound.
        if (viewPager != null && viewPager.getCurrentItem() != item) {
            viewPager.setCurrentItem(item, withAnimation);
        }
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View tab = tabLayout.getChildAt(i);
            tab.setSelected(i == item);
            if (i == item) {
                // Scrolls at once from the tab's current bounds, where the library posts the
                // scroll to run later. Before the first layout these bounds are zero, so the strip
                // scrolls to 0.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
        invalidate();
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private class TabView extends TextView {

        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean unread;

        TabView(Context context, final int index) {
            super(context);
            setGravity(Gravity.CENTER);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding / 2, padding, padding / 2);
            setSingleLine(true);
            dotPaint.setColor(Color.RED);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The library also reports a tap on the current tab to an
                    // OnTabReselectedListener. This stub has no such listener.
                    setCurrentItem(index);
                }
            });
        }

        void setUnread(boolean unread) {
            this.unread = unread;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (unread) {
                float radius = 4 * getResources().getDisplayMetrics().density;
                canvas.drawCircle(getWidth() * 0.5f + radius * 4, radius * 2, radius, dotPaint);
            }
        }
    }
}

// Stands in for ViewPagerIndicator's text tab indicator (com.viewpagerindicator): text tabs bound
// to a ViewPager, with a line under the current page's tab.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TabPageTextIndicator extends TabPageIndicator {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TabPageTextIndicator(Context context) {
        this(context, null);
    }

    public TabPageTextIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xFF3F8EF0);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = tabLayout.getChildAt(getSelectedIndex());
        if (tab != null) {
            float height = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), linePaint);
        }
    }
}

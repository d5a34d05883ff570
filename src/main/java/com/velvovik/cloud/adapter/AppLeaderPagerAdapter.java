/*
 * Builds the intro pages in code, one per entry in TEXTS, each a centred white label on the theme
 * colour. The object instantiateItem returns is the page view itself, which is why
 * isViewFromObject compares by identity and destroyItem casts it back to a View to remove it. Only
 * the last page adds a start button, and clicking it finishes the hosting activity.
 */
package com.velvovik.cloud.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;

/**
 * 引导页：三页介绍，最后一页有“开始使用”按钮
 */
public class AppLeaderPagerAdapter extends PagerAdapter {

    /**
     * Page count and order come from this array; adding a string adds a page, and the start button
     * moves to the new last page.
     */
    private static final int[] TEXTS = {R.string.yk_leader_page_one, R.string.yk_leader_page_two,
            R.string.yk_leader_page_three};

    private final Activity mActivity;

    public AppLeaderPagerAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return TEXTS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(mActivity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(mActivity.getResources().getColor(R.color.theme_main_color));
        TextView textView = new TextView(mActivity);
        textView.setText(TEXTS[position]);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        page.addView(textView);
        // With the three entries here, only position 2 gets the button.
        if (position == TEXTS.length - 1) {
            Button button = new Button(mActivity);
            button.setText(R.string.yk_leader_start);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
            page.addView(button);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

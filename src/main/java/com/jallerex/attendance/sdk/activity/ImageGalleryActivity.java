/*
 * A full-screen image pager that shows the strings passed in the "images" extra, starting at the
 * "index" extra, with a row of dots marking the current page. The dot views are created lazily and
 * cached by position in a SparseArray. Each page change re-marks which dot is active. Closing
 * always plays a fade-out animation.
 */
package com.jallerex.attendance.sdk.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.adapter.ImagePagerAdapter;

import java.util.Arrays;

public class ImageGalleryActivity extends BaseActivity {

    private ImagePagerAdapter imagePagerAdapter;
    /**
     * Dot views keyed by page position; they are reused on every page change and emptied only by
     * initBannerPageDot.
     */
    private SparseArray<View> viewSparseArray = new SparseArray<>();
    private int progressDotSize;
    private int progressDotMargin;

    ViewPager viewPager;
    ViewGroup progressDotViewGroup;

    @Override
    protected int getLayoutId() {
        return R.layout.woqu_activity_gallery;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        progressDotViewGroup = (ViewGroup) findViewById(R.id.progress_dot);

        final Intent intent = getIntent();
        final String[] images = intent.getStringArrayExtra("images");
        // An empty or missing list closes the screen at once, so the code below can assume at
        // least one image.
        if (images == null || images.length == 0) {
            finish();
            return;
        }

        Resources resources = getResources();
        progressDotSize = resources.getDimensionPixelSize(R.dimen.image_progress_dot_size);
        progressDotMargin = resources.getDimensionPixelSize(R.dimen.image_progress_dot_margin);

        // An out-of-range index is clamped: with 3 images, 5 becomes 2 and -1 becomes 0.
        int index = intent.getIntExtra("index", 0);
        if (index < 0) {
            index = 0;
        } else if (index >= images.length) {
            index = images.length - 1;
        }

        imagePagerAdapter = new ImagePagerAdapter(this, Arrays.asList(images));
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setCurrentItem(index);
        // Each page selection only updates which dot is activated; the dots are not rebuilt.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                initBanner(position);
                NBSActionInstrumentation.onPageSelectedExit();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        initBannerPageDot();
    }

    private void initBannerPageDot() {
        // The cache and the child views are cleared together, so that initBanner builds a fresh
        // set in position order.
        viewSparseArray.clear();
        progressDotViewGroup.removeAllViews();

        // With a single image the dot row is hidden, though its dot is still built below.
        if (imagePagerAdapter.getCount() <= 1) {
            progressDotViewGroup.setVisibility(View.GONE);
        } else {
            progressDotViewGroup.setVisibility(View.VISIBLE);
        }
        initBanner(viewPager.getCurrentItem());
    }

    private void initBanner(int currentPosition) {
        int count = imagePagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = viewSparseArray.get(i);
            // Missing dots are created in ascending position, so their order in the row matches
            // the page order.
            if (view == null) {
                view = new View(this);
                view.setBackgroundResource(R.drawable.woqu_bg_image_progress_dot);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(progressDotSize, progressDotSize);
                params.setMargins(progressDotMargin, progressDotMargin, progressDotMargin, progressDotMargin);
                view.setLayoutParams(params);
                progressDotViewGroup.addView(view);
                viewSparseArray.put(i, view);
            }
            // Only the dot at currentPosition is activated; all others are deactivated.
            view.setActivated(i == currentPosition);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, this replaces the exit transition with a fade-out, including
        // the early finish in initView.
        overridePendingTransition(0, R.anim.woqu_fade_out);
    }
}

/*
 * Creates one UrlTouchImageView per list item, each loading its own image, and removes it when
 * ViewPager drops the page. The start index is stored as the current position, so BasePagerAdapter
 * reports it on first display.
 */
package com.velvovik.cloud.gallery.touchwedgit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.cloud.gallery.touchview.UrlTouchImageView;

import java.util.ArrayList;

/**
 * 每页一张图片（FileData、LocalFileData 或图片地址），图片视图的 tag 为 "iv"+位置
 */
public class UrlPagerAdapter<T> extends BasePagerAdapter {

    private final Context mContext;
    private final ArrayList<T> mList;
    private final int mMode;
    private final View.OnClickListener mClickListener;

    public UrlPagerAdapter(Context context, ArrayList<T> list, int currentIndex, int mode,
                           View.OnClickListener clickListener) {
        mContext = context;
        mList = list;
        mMode = mode;
        mClickListener = clickListener;
        mCurrentPosition = currentIndex;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UrlTouchImageView imageView = new UrlTouchImageView(mContext);
        // The "iv"+position tag lets a page's view be found by position with findViewWithTag.
        imageView.setTag("iv" + position);
        imageView.setOnClickListener(mClickListener);
        imageView.setData(mList.get(position), mMode);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate the pages ViewPager holds,
        // so a changed list is reloaded from scratch.
        return POSITION_NONE;
    }
}

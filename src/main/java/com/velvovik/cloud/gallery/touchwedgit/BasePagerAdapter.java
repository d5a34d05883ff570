/*
 * Pager adapter base that reports the page ViewPager makes primary to an OnItemChangeListener,
 * skipping repeat calls for the same page.
 */
package com.velvovik.cloud.gallery.touchwedgit;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

/**
 * 图片浏览的分页适配器：当前页变化时通知监听者
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    /**
     * -1 means no page yet; a subclass may preset the start page here.
     */
    protected int mCurrentPosition = -1;
    private OnItemChangeListener mOnItemChangeListener;
    /** 首次显示的页也要通知（起始页在构造时已记为当前页） */
    private boolean mReported;

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls setPrimaryItem repeatedly for the same page, so only a change is
        // reported. The first call is the exception and is reported even when its position equals
        // the preset start page.
        if (mCurrentPosition != position || !mReported) {
            mReported = true;
            mCurrentPosition = position;
            if (mOnItemChangeListener != null) {
                mOnItemChangeListener.onItemChange(position);
            }
        }
    }
}

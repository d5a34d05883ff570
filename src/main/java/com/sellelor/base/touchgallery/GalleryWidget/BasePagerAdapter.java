/*
 * Base PagerAdapter for a gallery over a list of T items. Subclasses build the page views and say
 * how to get each item's path or URL and its media type. Each page is its own view object, and
 * destroyItem simply removes it from the container. setPrimaryItem tracks the page on screen and
 * notifies the listener only when that position changes.
 */
package com.sellelor.base.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 图片浏览分页适配器的基类，T为数据项
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {

    protected final List<T> mResources;
    protected final Context mContext;
    /**
     * -1 means no page has been shown yet, so the first setPrimaryItem always fires onItemChange.
     */
    protected int mCurrentPosition = -1;
    protected OnItemChangeListener mOnItemChangeListener;
    protected View.OnClickListener playBtnClickListener;

    public interface OnItemChangeListener {

        void onItemChange(int currentPosition);
    }

    public interface OnGetLocalPathListener<T> {

        /**
         * 网络图片下载后的本地保存路径
         */
        String onGetLocalPath(T data);
    }

    public BasePagerAdapter(Context context, List<T> resources) {
        this.mContext = context;
        this.mResources = resources;
    }

    /**
     * 数据项的本地路径或网络地址
     */
    public abstract String getMediaPathOrUrl(T t);

    /**
     * 数据项的媒体类型，3为视频
     */
    public abstract int getMediaType(T t);

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mResources == null ? 0 : mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls this again and again for the same page during layout and scrolling, and
        // this guard keeps callbacks to real changes. Example: calls for 0, 0, 1, 1 fire only for
        // 0 and 1.
        if (mCurrentPosition == position) {
            return;
        }
        mCurrentPosition = position;
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemChange(position);
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        this.mOnItemChangeListener = listener;
    }

    /**
     * 视频页播放按钮点击监听
     */
    public void setOnPlayBtnClickListener(View.OnClickListener listener) {
        this.playBtnClickListener = listener;
    }
}

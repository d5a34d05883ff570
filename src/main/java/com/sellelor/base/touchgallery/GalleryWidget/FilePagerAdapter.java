/*
 * Pager adapter that builds a FileTouchImageView for each page of local images or videos and wires
 * in the play-button and content click listeners. It tells GalleryViewPager which image view is
 * current, so that view can handle drags. Subclasses still supply getMediaPathOrUrl and
 * getMediaType.
 */
package com.sellelor.base.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.base.touchgallery.TouchView.FileTouchImageView;
import com.sellelor.base.touchgallery.TouchView.UrlTouchImageView;

import java.util.List;

/**
 * 本地图片和视频浏览的分页适配器
 */
public abstract class FilePagerAdapter<T> extends BasePagerAdapter<T> {

    private View.OnClickListener contentViewClickListener;

    public FilePagerAdapter(Context context, List<T> resources) {
        super(context, resources);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Assumes the container is a GalleryViewPager and that the page built in instantiateItem
        // casts to UrlTouchImageView.
        GalleryViewPager pager = (GalleryViewPager) container;
        pager.mCurrentView = ((UrlTouchImageView) object).getImageView();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        FileTouchImageView iv = new FileTouchImageView(mContext);
        T t = mResources.get(position);
        iv.setOnPlayBtnClickListener(playBtnClickListener);
        // The content listener applies only to pages created after it is set.
        if (contentViewClickListener != null) {
            iv.setOnClickListener(contentViewClickListener);
        }
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setUrl(getMediaPathOrUrl(t), getMediaType(t));
        // Index 0 puts the new page first among the container's children.
        collection.addView(iv, 0);
        return iv;
    }

    /**
     * 点击图片内容时回调
     */
    public void setContentViewClickListener(View.OnClickListener listener) {
        this.contentViewClickListener = listener;
    }
}

// Stands in for FilePagerAdapter of the touch-gallery library vendored under
// com.sellelor.external: pages of local images and videos.
package com.sellelor.external.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.external.touchgallery.TouchView.FileTouchImageView;

import java.util.List;

public abstract class FilePagerAdapter<T> extends BasePagerAdapter<T> {

    private View.OnClickListener contentViewClickListener;

    public FilePagerAdapter(Context context, List<T> resources) {
        super(context, resources);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        ((com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager) container).mCurrentView =
                ((FileTouchImageView) object).getImageView();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        FileTouchImageView iv = new FileTouchImageView(mContext);
        T t = mResources.get(position);
        iv.setOnPlayBtnClickListener(playBtnClickListener);
        if (contentViewClickListener != null) {
            iv.setOnClickListener(contentViewClickListener);
        }
        iv.setGifMedia(isGifMedia(t));
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setUrl(getMediaPathOrUrl(t), getMediaType(t));
        collection.addView(iv, 0);
        return iv;
    }

    public void setContentViewClickListener(View.OnClickListener listener) {
        this.contentViewClickListener = listener;
    }
}

// Stands in for UrlPagerAdapter of the touch-gallery library vendored under
// com.sellelor.external: pages of zoomable images loaded from local paths or downloaded with an
// FSDownloader, GIF items played as animations.
package com.sellelor.external.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FSDownloader;
import com.sellelor.base.touchgallery.TouchView.OnDownLoadOverListener;
import com.sellelor.external.common.FSBitmapDownloader;
import com.sellelor.external.touchgallery.TouchView.UrlTouchImageView;

import java.util.List;

public abstract class UrlPagerAdapter<T> extends BasePagerAdapter<T> {

    private static final float MAX_SIZE_PERCENT_OF_APP_MEMORY = 1 / 8f;

    private FSDownloader downloader;
    private OnDownLoadOverListener onDownLoadOverListener;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    public UrlPagerAdapter(Context context, List<T> resources) {
        super(context, resources);
        downloader = new FSBitmapDownloader();
        downloader.updateMaxFileSize(DeviceUtil.getMemorySizeOfApp(context, MAX_SIZE_PERCENT_OF_APP_MEMORY));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        ((com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager) container).mCurrentView =
                ((UrlTouchImageView) object).getImageView();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        UrlTouchImageView iv = new UrlTouchImageView(mContext);
        T t = mResources.get(position);
        iv.setOnPlayBtnClickListener(playBtnClickListener);
        if (onClickListener != null) {
            iv.setOnClickListener(onClickListener);
        }
        if (onLongClickListener != null) {
            iv.setOnLongClickListener(onLongClickListener);
        }
        if (onDownLoadOverListener != null) {
            iv.setDownLoadOverListener(onDownLoadOverListener);
        }
        if (downloader != null) {
            iv.setDownloader(downloader);
        }
        iv.setGifMedia(isGifMedia(t));
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setUrl(getMediaPathOrUrl(t), getMediaType(t));
        collection.addView(iv, 0);
        return iv;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        this.onLongClickListener = listener;
    }

    public void setDownLoadOverListener(OnDownLoadOverListener listener) {
        this.onDownLoadOverListener = listener;
    }

    public void setDownloader(FSDownloader downloader) {
        this.downloader = downloader;
    }
}

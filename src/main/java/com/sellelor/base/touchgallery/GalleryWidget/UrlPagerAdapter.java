/*
 * Builds one UrlTouchImageView per page of a GalleryViewPager, loading each item from the path or
 * URL that getMediaPathOrUrl gives for it. All pages share one FSDownloader. The click,
 * long-click, download-finished and local-path listeners stored here are copied onto each view
 * only as it is instantiated, so they should be set before the pager creates pages; views already
 * built keep what they had. setPrimaryItem hands the current page's image view to the pager.
 */
package com.sellelor.base.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FSBitmapDownloader;
import com.sellelor.base.local.FSDownloader;
import com.sellelor.base.touchgallery.TouchView.OnDownLoadOverListener;
import com.sellelor.base.touchgallery.TouchView.UrlTouchImageView;

import java.util.List;

public abstract class UrlPagerAdapter<T> extends BasePagerAdapter<T> {

	/**
	 * Fraction 1/8 (0.125) of the app's memory; DeviceUtil turns it into the size passed to the
	 * downloader's updateMaxFileSize.
	 */
	private static final float maxSizePercentOfAppMemory = 1 / 8f;// 占APP内存的比例
	
	private FSDownloader downloader;
	
	private OnDownLoadOverListener mOnDownLoadOverListener;
	
	private View.OnClickListener mOnClickListener;

	private View.OnLongClickListener mOnLongClickListener;
	
	private BasePagerAdapter.OnGetLocalPathListener mLocalPathListener;
	
	public UrlPagerAdapter(Context context, List<T> imageUrls) {
		super(context, imageUrls);
		downloader = new FSBitmapDownloader();
	    downloader.updateMaxFileSize(DeviceUtil.getMemorySizeOfApp(context, maxSizePercentOfAppMemory));
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Requires the container to be a GalleryViewPager and the item object to be a
		// UrlTouchImageView, as returned by instantiateItem; otherwise the casts throw.
		GalleryViewPager pager = (GalleryViewPager) container;
		pager.mCurrentView = ((UrlTouchImageView) object).getImageView();
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		UrlTouchImageView iv = new UrlTouchImageView(mContext);
		T t  = mResources.get(position);
		
		iv.setOnPlayBtnClickListener(playBtnClickListener);
		
		if (mOnClickListener != null) {
			iv.setOnClickListener(mOnClickListener);
		}
		
		if (mOnLongClickListener != null) {
		    iv.setOnLongClickListener(mOnLongClickListener);
		}
		
		if (mOnDownLoadOverListener != null) {
			iv.setDownLoadOverListener(mOnDownLoadOverListener);
		}
		
		// After setDownloader(null), new pages get no downloader set.
		if (downloader != null) {
		  iv.setDownloader(downloader);
		}
		
		// The listener maps each item to the path passed to setLocalSavePath.
		if (mLocalPathListener != null) {
		    iv.setLocalSavePath(mLocalPathListener.onGetLocalPath(t));
		}
		
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setUrl(getMediaPathOrUrl(t), getMediaType(t));

		collection.addView(iv, 0);
		return iv;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		this.mOnClickListener = listener;
	}
	
	public void setOnItemLongClickListener(View.OnLongClickListener listener) {
	    this.mOnLongClickListener = listener;
    }
	
	public void setDownLoadOverListener(OnDownLoadOverListener l) {
		this.mOnDownLoadOverListener = l;
	}

    public FSDownloader getDownloader() {
        return downloader;
    }

    public void setDownloader(FSDownloader downloader) {
        this.downloader = downloader;
    }
    
    public void setLocalPathListener(BasePagerAdapter.OnGetLocalPathListener localPathListener) {
        this.mLocalPathListener = localPathListener;
    }
}

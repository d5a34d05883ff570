/*
 * Supplies one page per attached image for a view pager. Each page is a freshly inflated layout
 * whose PostilLayout gets an image source, optional annotation dots and a bitmap downloader shared
 * by every page. instantiateItem adds the page to the container and returns the page view itself
 * as the key, which isViewFromObject compares and destroyItem removes. Taps are reported with the
 * page position.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellelor.external.common.FSBitmapDownloader;
import com.sellelor.external.common.FSDownloader;
import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.appcenter.BBSImage;
import com.sellelor.uc.biz.appcenter.PostilDot;
import com.sellelor.uc.view.PostilLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class BBSPostilPagerAdapter extends PagerAdapter
{
    private Context context;
    private List<BBSImage> attaches;
    private OnContentClickListener onContentClickListener;
    private FSDownloader downloader;
    /**
     * One eighth of the app's memory, used as the downloader's maximum file size.
     */
    private static final float maxSizePercentOfAppMemory = 0.125f;
    public BBSPostilPagerAdapter(Context context, List<BBSImage> attaches)
    {
        this.context = context;
        this.attaches = attaches;

        // A single downloader is created here and handed to every page, so its size cap holds for
        // every image.
        downloader = new FSBitmapDownloader();
        downloader.updateMaxFileSize(DeviceUtil.getMemorySizeOfApp(context, maxSizePercentOfAppMemory));
    }

    @Override
    public int getCount()
    {
        return attaches.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The key returned by instantiateItem is the page view itself, so identity is the whole
        // check.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.bbs_image_layout, null);
        PostilLayout postilLayout = (PostilLayout)view.findViewById(R.id.layoutContent);
        BBSImage attach = attaches.get(position);
        // fileUrl2 takes priority and is shown without dots; otherwise fileUrl is used, or
        // filePath when fileUrl is empty, each with the attachment's dots.
        if (TextUtils.isEmpty(attach.fileUrl2))
        {
            ArrayList<PostilDot> dots = attach.postilDots;
            if (!TextUtils.isEmpty(attach.fileUrl))
            {
                postilLayout.setData(attach.fileUrl, dots);
            }
            else
            {
                postilLayout.setData(attach.filePath, dots);
            }
        }
        else
        {
            postilLayout.setData(attach.fileUrl2, null);
        }

        postilLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if(onContentClickListener != null)
                {
                    // Reports the position captured when the page was built.
                    onContentClickListener.onImageClick(position);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        if (downloader != null)
        {
            postilLayout.setDownloader(downloader);
        }
        container.addView(view);
        return view;
    }

    public void setOnContentClickListener(OnContentClickListener onContentClickListener)
    {
        this.onContentClickListener = onContentClickListener;
    }

    public interface OnContentClickListener
    {
        void onImageClick(int position);
    }
}

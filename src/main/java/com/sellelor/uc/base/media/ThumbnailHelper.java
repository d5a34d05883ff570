/*
 * Sets thumbnails on ImageViews through a ThumbnailLoader, falling back to a default drawable when
 * no path is given or the loader does not accept the request, and maps file extensions to icon
 * resources through a static table.
 */
package com.sellelor.uc.base.media;

import android.content.Context;
import android.widget.ImageView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.StringUtil;

import java.util.HashMap;

public class ThumbnailHelper
{
    private static final String TAG = "FileIconHelper";
    
    private static HashMap<String, Integer> fileExtToIcons = new HashMap<String, Integer>();
    
    private ThumbnailLoader mIconLoader;
    
    public ThumbnailHelper(Context context)
    {
        mIconLoader = new ThumbnailLoader(context);
    }
    
    public static int getFileIcon(String ext)
    {
        // Lowercases the key, so "JPG" and "jpg" find the same entry; ext must not be null.
        Integer i = fileExtToIcons.get(ext.toLowerCase());
        if (i != null)
        {
            return i.intValue();
        }
        else
        {
        	return R.drawable.albums_icon_bg;
        }
    }
    
    public void setIcon(ThumbnailInfo fileInfo, ImageView fileImage)
    {
        String filePath = fileInfo.data;
        long fileId = fileInfo.id;
        // Cancels whatever request this view already has before starting a new one, so each view
        // has at most one load from this helper.
        mIconLoader.cancelRequest(fileImage);
        // loadIcon returning false leaves the view showing the default album icon instead.
        if (!mIconLoader.loadIcon(fileImage, filePath, fileId))
        {
            fileImage.setImageResource(R.drawable.albums_default_icon);
        }
    }
    
    public void setIcon(int mediaId, String filePath, ImageView imageView, int defaultRes)
    {
    	mIconLoader.cancelRequest(imageView);
        // An empty path skips the loader and shows the caller's default resource.
        if (StringUtil.isEmpty(filePath))
        {
        	imageView.setImageResource(defaultRes);
        }
        else
        {
        	if (!mIconLoader.loadIcon(imageView, filePath, mediaId))
        	{
        		imageView.setImageResource(defaultRes);
        	}
        }
    }
}

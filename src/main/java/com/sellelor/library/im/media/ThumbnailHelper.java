package com.sellelor.library.im.media;

import android.content.Context;
import android.widget.ImageView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;

import java.util.HashMap;

/**
 * Sets thumbnails on image views through a ThumbnailLoader, always cancelling the view's earlier
 * request first so a reused list cell does not receive an older image. When the loader cannot set
 * the image at once, a default image is shown in its place. getFileIcon maps a lowercase extension
 * through fileExtToIcons, falling back to a generic icon.
 */
public class ThumbnailHelper {
    @SuppressWarnings("unused")
	private static final String TAG = "FileIconHelper";

    private static HashMap<String, Integer> fileExtToIcons = new HashMap<String, Integer>();

    private ThumbnailLoader mIconLoader;

    /**
     * 返回文件扩展名对应的图标
     * @param ext 文件扩展名
     */
    public static int getFileIcon(String ext){
        // ext must be non-null. Lowercasing makes "JPG" and "jpg" find the same key.
        Integer i = fileExtToIcons.get(ext.toLowerCase());
        return i != null ? i : R.mipmap.albums_icon_bg;
    }
    
    public ThumbnailHelper(Context context){
        mIconLoader = new ThumbnailLoader(context);
    }

    public void setIcon(ThumbnailInfo fileInfo, ImageView imageView) {
        String filePath = fileInfo.data;
        long fileId = fileInfo.id;

        mIconLoader.cancelRequest(imageView);
        boolean set = mIconLoader.loadIcon(imageView, filePath, fileId);
        // A false return means the image was not set yet, so the placeholder stands in.
        if (!set) {
            // 如果没有在缓存中找到，先设置个默认的图片，
            // mIconLoader会启动一个线程去解析图片
            imageView.setImageResource(R.mipmap.albums_default_icon);
        }
    }
    
    public void setIcon(int mediaId, String filePath, ImageView imageView, int defaultResId) {
        mIconLoader.cancelRequest(imageView);
        
        // 路径为空时显示默认图片
        if(TxtUtil.isEmpty(filePath)){
        	imageView.setImageResource(defaultResId);
        } else if (!mIconLoader.loadIcon(imageView, filePath, mediaId)) {
            imageView.setImageResource(defaultResId);
        }
    }
}

/*
 * Binds an image chat message and, when the parent bind found no thumbnail but did record a
 * download address, loads a full bitmap for it on the calling thread. getBitmap first checks the
 * in-memory image cache, then decodes either a local copy of a server file or a local path
 * directly, downscaled and rotated, and caches the result under the original address. setBitmap
 * then shows the bitmap or tags the content area as failed, and the sender name is taken from the
 * app info that matches the message.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sellelor.external.touchgallery.TouchView.InputStreamWrapper;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.biz.msgmgr.ComplexViewEngine;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 聊天界面图片消息元素 .
 * <p/>
 */
@NBSInstrumented
public class ImageDownloadedMsgHolder extends ImageMsgHolder {
    private static final String TAG = "ImageDownloadedMsgHolder";

    /**
     * Display size in dp; getBitmap converts it to pixels and squares it, so if dip2px returns 240
     * the value passed to getBitmapOptions is 57600.
     */
    public int MAX_NUM_OF_PIXELS = 120;

    @Override
    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
        // Must run first: the parent bind sets hasThumb and media_down_url, which the check below
        // reads.
        super.setItemValue(context, msg, fromMe, param);

        // load remote url
        if (!hasThumb() && media_down_url != null) {
            // bmResult is null on a cache miss with no local file or on a failed decode; setBitmap
            // then marks the item as failed instead of showing an image.
            Bitmap bmResult = getBitmap(context, media_down_url);
            setBitmap(context, bmResult);
        }
        // 设置消息来源
        AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo(ComplexViewEngine.getAppIdByMsg(msg));
        if (appInfo != null) {
            fromNameTV.setText(appInfo.name);
        }
    }

    private Bitmap getBitmap(Context context, String media_down_url) {
        String tempUrl = null;
        // Lookup and store both use the original address as the key, so a server id and a local
        // path each get their own cache entry.
        Bitmap bitmap = ImageUtil.getBitmapFromCache(media_down_url, false);
        Bitmap newbm = null;
        if (bitmap == null) {
            // An address starting with "/" is treated as a local file path; anything else is
            // treated as a server id whose file may already be stored locally.
            if (!media_down_url.startsWith("/")) {
                // 服务器ID没有下载过尝试取本地路径缓存文件
                String loadLocalUrl = ImageUtil.getImageLocalPath(media_down_url);
                // If no local copy exists, bitmap stays null and null is returned; nothing is
                // fetched from the network here.
                if (FileUtil.fileExists(loadLocalUrl)) {
                    int size = DeviceUtil.dip2px(context, MAX_NUM_OF_PIXELS);
                    bitmap =
                            loadBitmapFromURL("file://" + loadLocalUrl,
                                    ImageUtil.getBitmapOptions(loadLocalUrl, size * size));
                    // tempUrl keeps the real file path so that rotation is given the file, not the
                    // server id.
                    tempUrl = loadLocalUrl;
                }
            } else {
                // 本地图片路径，直接加载
                int size = DeviceUtil.dip2px(context, MAX_NUM_OF_PIXELS);
                bitmap =
                        loadBitmapFromURL("file://" + media_down_url,
                                ImageUtil.getBitmapOptions(media_down_url, size * size));
                tempUrl = media_down_url;
            }

            if (bitmap != null) {
                // Only a successful decode is rotated and cached; failures are not cached, so the
                // next bind tries again.
                newbm = ImageUtil.rotaingImageView(tempUrl, bitmap);
                ImageUtil.addImageToCache(media_down_url, newbm);
            }
        } else {
            newbm = bitmap;
        }
        return newbm;
    }

    private void setBitmap(Context context, Bitmap bm) {
        if (bm == null) {
            // 图片加载失败，在msgContentArea上标记为加载失败
            msgContentArea.setTag(R.id.chat_msg_content_area, Boolean.valueOf(true));
        } else {
            // 图片加载成功，标记为加载成功并展示图片
            msgContentArea.setTag(R.id.chat_msg_content_area, Boolean.valueOf(false));
            msgContentImg.setImageBitmap(bm);
        }
    }

    /**
     * Loads bitmap from url
     *
     * @param url The url
     * @return The loaded bitmap
     */
    private Bitmap loadBitmapFromURL(String url, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // Any failure, such as a missing file or a decode error, is printed and leaves the result
        // null.
        try {
            URL aURL = new URL(url);
            URLConnection conn =
                    NBSInstrumentation.openConnection(aURL
                            .openConnection());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            InputStream is = conn.getInputStream();
            int totalLen = conn.getContentLength();

            // Wraps the raw stream with an 8192-byte buffer and the reported length, which
            // URLConnection gives as -1 when it is unknown.
            InputStreamWrapper bis = new InputStreamWrapper(is, 8192, totalLen);
            try {
                bitmap =
                        NBSBitmapFactoryInstrumentation.decodeStream(bis, null, options);
                LogUtil.d(TAG, "loading bitmap, bm.length = %d , bm.width = %d  , bm.heigth = %d", bitmap.getByteCount(), bitmap.getWidth(), bitmap.getHeight());
            } finally {
                // The nested finally closes the raw stream even if closing the wrapper throws.
                try {
                    bis.close();
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}

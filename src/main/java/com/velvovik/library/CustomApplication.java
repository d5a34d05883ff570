/*
 * An Application subclass that stores itself in a static field during onCreate, so getInstance()
 * returns null before that. It keeps a foreground flag that activities must set through
 * activityResumed and activityPaused, and it maps file names to MIME types.
 */
package com.velvovik.library;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class CustomApplication extends Application {

    private static CustomApplication mInstance;

    private boolean mActivityVisible;

    public static CustomApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public boolean isActivityVisible() {
        return mActivityVisible;
    }

    public void activityResumed() {
        mActivityVisible = true;
    }

    public void activityPaused() {
        mActivityVisible = false;
    }

    /**
     * 根据文件名后缀取 MIME 类型，取不到时返回通配类型
     */
    public String getFileMimeType(String fileName) {
        String mime = null;
        if (!TextUtils.isEmpty(fileName)) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String ext = fileName.substring(dot + 1).toLowerCase(Locale.getDefault());
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return TextUtils.isEmpty(mime) ? "*/*" : mime;
    }
}

/*
 * Static helpers that read device and app facts and perform small system actions. The facts are
 * SDK level, Android ID, version name, storage paths, free space, memory class, screen size and
 * language. The actions are a clipboard copy, a media-scan broadcast and opening a URI. The
 * methods are independent of one another. getClientID takes its Context from ContextHolder, so
 * that holder must be set up first; the others take a Context or Activity argument.
 */
package com.sellelor.base.local;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.sellelor.base.log.LogUtil;

import java.io.File;
import java.util.Locale;

/**
 * 设备信息工具类
 */
public class DeviceUtil {

    private static final String TAG = DeviceUtil.class.getSimpleName();

    /** 判断空间是否充足时默认需要的最小空间 */
    private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 客户端id
     */
    public static String getClientID() {
        String clientId = null;
        // Any exception is logged and, like a null result, ends as an empty string, so callers
        // never get null.
        try {
            clientId = Settings.Secure.getString(ContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogUtil.w(TAG, "getClientID->failed: %s", e.getMessage());
        }
        return clientId == null ? "" : clientId;
    }

    public static String getClientVersionName(Context context) {
        try {
            // Flags 0 fetch only basic package info; an unknown package name gives an empty
            // version.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 判断SD卡是否存在
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static String getInternalStorage(Context context) {
        // The parent of the files directory is the root of the app's private data directory.
        return context.getFilesDir().getParentFile().getAbsolutePath();
    }

    public static String getInternalFilesDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 路径所在存储是否还有空间
     */
    public static boolean isPathHasSpace(String path) {
        return isPathHasSpace(path, MIN_FREE_SPACE);
    }

    /**
     * 路径所在存储的可用空间是否不小于needSpace字节
     */
    public static boolean isPathHasSpace(String path, long needSpace) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // StatFs needs an existing path, so this walks up to the nearest existing ancestor. For
        // example, for a not-yet-created /a/b/c.jpg under an existing /a, /a is checked.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // No ancestor exists, as with a relative path that runs out of parents, so there is no
        // space to report.
        if (file == null) {
            return false;
        }
        try {
            StatFs stat = new StatFs(file.getAbsolutePath());
            return stat.getAvailableBytes() >= needSpace;
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "isPathHasSpace->stat failed: %s, path: %s", e.getMessage(), path);
            return false;
        }
    }

    /**
     * 按应用可用内存的比例计算大小(字节)
     */
    public static long getMemorySizeOfApp(Context context, float percent) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // memoryClass is the per-app heap limit in MB, and 16 is assumed without the service.
        // Example: 128 MB at percent 0.25 gives 128 * 1048576 * 0.25 = 33,554,432 bytes.
        int memoryClass = am != null ? am.getMemoryClass() : 16;
        return (long) (memoryClass * 1024L * 1024L * percent);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 当前系统语言是否为英文
     */
    public static boolean isEn(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language code is compared, so any English region counts.
        return locale != null && "en".equalsIgnoreCase(locale.getLanguage());
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // Does nothing when the clipboard service is unavailable.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * 通知媒体库扫描新文件
     */
    public static void galleryAddMedia(Context context, String mediaPath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(mediaPath)));
        context.sendBroadcast(intent);
    }

    public static void openLinkByBrowser(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-Activity context needs the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "openLinkByBrowser->no activity for: %s", uri);
        }
    }
}

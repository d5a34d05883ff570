/*
 * Runs the SDK start-up sequence: file paths are resolved first, then logging, the FinalBitmap
 * image cache, file transfer and the download path are configured. Each step reads directories and
 * constants from FileConfig, LocalConfig and ServerConfig. The order in init matters because the
 * later steps call FileConfig getters that join onto the root paths set by FileConfig.init and do
 * not set them up themselves. Two helpers read flags and times from the user preferences held by
 * CacheManager to decide whether the first-use guide or a reload of local data is needed.
 */
package com.sellelor.tasksdk.common;

import android.content.Context;

import com.sellelor.afinal.FinalBitmap;
import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.file.FTConfig;
import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.FSBitmapDownloader;
import com.sellelor.base.log.LogConfig;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.config.FileConfig;
import com.sellelor.tasksdk.common.config.LocalConfig;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.CacheManager;

public class SystemInit {
    private static final String TAG = SystemInit.class.getSimpleName();

    /**
     * 系统初始化
     */
    public static final void init() {
        // 加载文件配置信息
        FileConfig.init();
        // 初始化日志
        initLog();
        // 初始化bitmap缓存CacheManager管理器
        initBitmapCache(ContextHolder.getContext());
        // 文件转传初始化
        initFS();
        // 设置文件下载路径
        initUrlPath();
        LogUtil.i(TAG, "app init over");
    }

    /**
     * 初始化日志信息
     */
    private static final void initLog() {
        // 设置日志等级和区分前缀
        LogConfig.configLogLevelAndPrefix(LocalConfig.LOG_LEVEL, LocalConfig.LOG_PREFIX);
        // 设置日志文件前缀
        LogConfig.configLogFilePrefix(LocalConfig.LOG_FILE_PREFIX);
        // 设置日志文件保留天数
        LogConfig.configLogFileSaveDays(LocalConfig.LOG_FILE_SAVE_DAYS);
        // 设置日志文件路径
        LogConfig.configLogPath(FileConfig.getLogPath());
        // 设置日志app标识
        LogConfig.configLogAppTag("TASK");
        // Started only after every configure call above, so the level 3, the TS-> and TASK_
        // prefixes, the 3-day retention and the log directory are already passed in.
        LogConfig.start(ContextHolder.getContext());

        LogUtil.i(TAG, "init log service config");
    }

    /**
     * 初始化bitmap缓存管理器
     *
     * @return FinalBitmap对象
     */
    public static FinalBitmap initBitmapCache(Context context) {
        // Can also be called on its own with any context. It caps images at 80 by 80, gives the
        // memory cache a 0.15 share, gives the disk cache 100 MB under FileConfig's cache
        // directory, and allows 512 KB per file.
        FinalBitmap fb = FinalBitmap.create(context);
        // 配置异步加载图片线程
        fb.configBitmapLoadThreadSize(3);
        // 配置缓存磁盘路径
        String bitmapCachePath = FileConfig.getCachePath();
        // 设置位图的最大高度
        fb.configBitmapMaxHeight(LocalConfig.BITMAP_AVATAR_IMAGE_MAX_HEIGHT);
        // 设置位图的最大宽度
        fb.configBitmapMaxWidth(LocalConfig.BITMAP_AVATAR_IMAGE_MAX_WIDTH);
        // 设置磁盘缓存路径
        fb.configDiskCachePath(bitmapCachePath);
        // 内存缓存设置
        fb.configMemoryCachePercent(LocalConfig.BITMAP_MEMORYCACHE_PERCENT);
        // 图片加载失败时显示的位图
        fb.configLoadfailImage(R.mipmap.ts_bitmap_default_avatar);
        // 等待加载时显示的位图
        fb.configLoadingImage(R.mipmap.ts_bitmap_default_avatar);
        // 回收位图
        fb.configRecycleImmediately(false);
        // 配置磁盘缓存大小
        fb.configDiskCacheSize(LocalConfig.BITMAP_DISKCACHE_SIZE);
        // 配置单个图片文件最大缓存大小
        fb.configSingleBitmapMaxSize(LocalConfig.BITMAP_SINGLE_FILE_MAX_SIZE);
        // 配置bitmap下载器
        fb.configDownloader(new FSBitmapDownloader());
        fb.init();

        LogUtil.i(TAG, "init final bitmap CacheManager config");
        // The same FinalBitmap that init configured is returned, so a caller that keeps it gets
        // these settings.
        return fb;
    }

    /**
     * 初始化文件转传相关信息
     */
    public static void initFS() {
        FTConfig.configLogPath(FileConfig.getLogPath());
        // If no user is cached yet, or the cached user's fserverUrl is empty, this resolves to the
        // environment's default host in getFSServerUrl.
        FTConfig.configServerUrl(ServerConfig.getFSServerUrl());
        FTConfig.initFT();
    }

    /**
     * 初始化文件下载路径
     */
    public static void initUrlPath() {
        // getDownloadPath chooses the external or internal root depending on whether an SD card is
        // present when this runs.
        UrlPathHelper.configDownloadPath(FileConfig.getDownloadPath());
    }

    public static boolean needFirstUseGuide(Context context) {
        boolean sp = CacheManager.instance().getUserPref().getBoolean(LocalConfig.PREF_U_KEY_ALREADY_GUIDE_FIRSTUSE);
        // True when the stored first-use guide flag is false, meaning the guide has not yet been
        // marked as done for this user.
        return !sp ? true : false;
    }

    /**
     * 判断是否需要重新加载本地数据（上次登录早于30天前）
     *
     * @return
     */
    public static boolean needReInitData() {
        long lastLoginTime = CacheManager.instance().getUserPref().getLong(LocalConfig.PREF_U_KEY_LAST_LOGIN_TIME);
        // Holds the millisecond time returned for 30 days before now. A stored last-login time
        // earlier than it gives true, matching the rule in the method comment.
        long lastLoginIn30Days = DateUtil.getNowDateBefore(30).getTime();
        return lastLoginTime < lastLoginIn30Days ? true : false;
    }
}

/*
 * Process-wide singleton that resolves the analytics cache directory once and hands out its path
 * with a trailing separator. init must run before getCachePath, which returns null until then.
 */
package com.sellelor.analytics.util.path;

import android.content.Context;

import java.io.File;

/**
 * 统计缓存路径
 */
public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    private String cachePath;

    private PathUtil() {
    }

    public static PathUtil getInstance() {
        return instance;
    }

    /**
     * 初始化缓存目录(应用外部缓存目录下的qsanalytics)
     */
    public PathUtil init(Context context) {
        // Only the first call resolves the directory; later calls keep that path even when given a
        // different Context.
        if (cachePath == null) {
            File root = context.getExternalCacheDir();
            // External cache can be unavailable, so the app's internal cache directory is used
            // instead.
            if (root == null) {
                root = context.getCacheDir();
            }
            File dir = new File(root, "qsanalytics");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The trailing separator lets callers append a file name directly.
            cachePath = dir.getAbsolutePath() + File.separator;
        }
        return this;
    }

    /**
     * @return 以分隔符结尾的缓存目录
     */
    public String getCachePath() {
        return cachePath;
    }
}

/*
 * Decides where the file behind a download url is stored locally, and remembers each choice as a
 * FileUrlPath row through the DAO held by BaseDBManager. getUrlPath reuses a remembered path while
 * it is still usable. Otherwise it records a new path in the download directory and numbers
 * repeated names, falling back to an MD5-of-url name if the record cannot be saved. saveUrlPath
 * records a path for a file that already exists.
 */
package com.sellelor.base.data;

import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.SecurityUtil;

import java.io.File;

/**
 * 点击后检测 文件是否已下载或保存过
 */
public class UrlPathHelper {
    private static final String TAG = UrlPathHelper.class.getSimpleName();

    /**
     * Empty means not configured, and getDefaultDownloadPath then falls back to the app's internal
     * files directory.
     */
    private static String DEFAULT_DOWNLOAD_PATH = "";

    public static void configDownloadPath(String downloadPath) {
        // The directory must exist or be creatable; otherwise an IllegalArgumentException is
        // thrown and the configured path stays unchanged.
        if (!FileUtil.fileExists(downloadPath) && !FileUtil.mkdirs(downloadPath)) {
            throw new IllegalArgumentException("parma of downloadPath invalid: "+downloadPath);
        }
        DEFAULT_DOWNLOAD_PATH = downloadPath;
        LogUtil.i(TAG, "config download path: %s", downloadPath);
    }

    private static String getDefaultDownloadPath() {
        if (!TextUtils.isEmpty(DEFAULT_DOWNLOAD_PATH)) {
            return DEFAULT_DOWNLOAD_PATH;
        }
        return DeviceUtil.getInternalFilesDir(ContextHolder.getContext());
    }

    /**
     * Appends the MD5 of the url to the download path, adding a separator when it is missing,
     * then "." and the suffix when one is given.
     */
    private static String getDefaultLocalPath(String url, String format) {
        String downloadPath = getDefaultDownloadPath();
        // With download path "/d" and format "pdf", the result is "/d/" plus the url's MD5 plus
        // ".pdf"; an empty format adds no dot.
        if (!downloadPath.endsWith(File.separator)) {
            downloadPath += File.separator;
        }
        String localSavePath = downloadPath + SecurityUtil.generateMD5(url);
        if (!TextUtils.isEmpty(format)) {
            localSavePath += "." + format;
        }
        return localSavePath;
    }

    /**
     * 主动记录url到对应的文件路径
     *
     * @param url 文件链接
     * @param localSavePath 本地路径，包含文件名称
     * @return 记录结果，true为保存成功
     */
    public static boolean saveUrlPath(String url, String localSavePath) {
        boolean result = false;
        // 1.检测路径是否存在
        if (!FileUtil.fileExists(localSavePath)) {
            LogUtil.w(TAG, "save url path failed, param of localSavePath not exist: %s", localSavePath);
        } else {
            // 2.更新数据库
            String fileDir = FileUtil.getFileDir(localSavePath);
            String fileFullName = FileUtil.getFullFileName(localSavePath);
            String fileName = FileUtil.getFileName(fileFullName);
            String format = FileUtil.getFileSuffix(fileFullName);
            FileUrlPath fileInfo = new FileUrlPath(0, url, fileDir, fileName, format, 0);

            int resultCode = BaseDBManager.instance().getFileDAO().insert(fileInfo);
            LogUtil.i(TAG, "save url path result: %d, url = %s, path: %s", resultCode, url, localSavePath);
            result = (resultCode == 0);
        }
        return result;
    }

    public static String getUrlPath(String name, String url) {
        if (name != null) {
            // Only the last path segment of name is kept, so "a/b/report.PDF" is treated as
            // "report.PDF".
            name = new File(name).getName();
        }
        String format = FileUtil.getFileSuffix(name);
        format = (format != null) ? format.toLowerCase() : "";
        String fileName = FileUtil.getFileName(name);
        // 根據文件链接生成
        FileUrlPath existFileInfo = BaseDBManager.instance().getFileDAO().queryByFileUrl(url);
        String urlPath;
        if (existFileInfo != null) {
            urlPath = getUrlPath(existFileInfo);
            // A remembered path is reused if the file is already there, or if its directory is
            // writable so the download can still be created. Otherwise a fresh record is made
            // below.
            if (FileUtil.fileExists(urlPath) || new File(FileUtil.getFileDir(urlPath)).canWrite()) {
                return urlPath;
            }
        }

        // 1.獲取該地址接收到文件路經
        String downloadPath = getDefaultDownloadPath();
        // 2.查询同名文件，创建该文件对象，并插入到数据库
        FileUrlPath sameNameFileInfo = BaseDBManager.instance().getFileDAO().queryByFileName(downloadPath, fileName, format);
        FileUrlPath newFileInfo;
        if (sameNameFileInfo == null) {
            newFileInfo = new FileUrlPath(0, url, downloadPath, fileName, format, 0);
        } else {
            // 如果存在同名文件，则對該文件名稱 逐次自增
            int count = sameNameFileInfo.getCount();
            // Numbering continues from the highest count for this name. If "report" with suffix
            // "pdf" in the download directory has count 1, the new record gets 2 and its path ends
            // in "report(2).pdf".
            newFileInfo = new FileUrlPath(0, url, downloadPath, fileName, format, ++count);
        }

        int resultCode = BaseDBManager.instance().getFileDAO().insert(newFileInfo);
        // If the record cannot be stored, the MD5-based name is returned instead, so a path is
        // still produced but is not remembered.
        if (resultCode != 0) {
            urlPath = getDefaultLocalPath(url, format);
        } else {
            // 3.插入成功则创建新的路径链接并返回
            urlPath = getUrlPath(newFileInfo);
        }
        return urlPath;
    }

    /**
     * 生成文件路径
     *
     * @param fileInfo 文件链接对象
     * @return 文件保存路径
     */
    private static String getUrlPath(FileUrlPath fileInfo) {
        StringBuffer localSavePath = new StringBuffer();
        localSavePath.append(fileInfo.getFilePath());
        // 如果路径文件夹没有分割符号则，自动后面加上分割符号
        if (localSavePath.charAt(localSavePath.length() - 1) != File.separatorChar) {
            localSavePath.append(File.separatorChar);
        }
        // 文件名称，如果存在count 則追加 (count)
        localSavePath.append(fileInfo.getFileName());
        if (fileInfo.getCount() > 0) {
            localSavePath.append("(" + fileInfo.getCount() + ")");
        }
        // 設置文件名称的后缀
        if (!TextUtils.isEmpty(fileInfo.getFileSuffix())) {
            localSavePath.append(".").append(fileInfo.getFileSuffix());
        }
        return localSavePath.toString();
    }

}

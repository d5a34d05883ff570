/*
 * Builds paths for temporary files under a tmp folder in the app's internal files directory, and
 * for downloads under a download folder on external storage. Each directory is created on demand
 * before a path inside it is returned. Generated names are the current time in milliseconds, a dot
 * and the given suffix.
 */
package com.sellelor.base.local;

import java.io.File;

public class LocalFileHelper {

    public static String getTempDir() {
        String innerDir = DeviceUtil.getInternalFilesDir(ContextHolder.getContext());
        File tmpFile = new File(FileUtil.join(innerDir, "tmp"));
        if (!tmpFile.exists()) {//目录不存在,创建目录
            tmpFile.mkdirs();
        } else {
            if (!tmpFile.isDirectory()) {//是文件
                // A plain file that holds the directory's name is deleted so the directory can be
                // created in its place.
                tmpFile.delete();
                tmpFile.mkdirs();
            }
        }

        return tmpFile.getAbsolutePath();
    }

    public static String getDownloadDir() {
        String innerDir = DeviceUtil.getExternalStorage();
        File tmpFile = new File(FileUtil.join(innerDir, "download"));
        if (!tmpFile.exists()) {//目录不存在,创建目录
            tmpFile.mkdirs();
        } else {
            if (!tmpFile.isDirectory()) {//是文件
                tmpFile.delete();
                tmpFile.mkdirs();
            }
        }

        return tmpFile.getAbsolutePath();
    }

    public static String getTempFilePathWithSuffix(String suffix) {
        // For the suffix "png" the name takes the form of a millisecond count followed by ".png";
        // the dot is added here, so the suffix should not start with one.
        String name = "" + System.currentTimeMillis() + '.' + suffix;
        return FileUtil.join(getTempDir(), name);
    }

    public static String getTempFilePath(String fileName) {
        return FileUtil.join(getTempDir(), fileName);
    }

    /**
     * Resolves under the download folder on external storage, unlike getTempFilePath, which uses
     * internal storage.
     */
    public static String getDownloadFilePath(String fileName) {
        return FileUtil.join(getDownloadDir(), fileName);
    }

    public static String getDownloadFilePathWithSuffix(String suffix) {
        String name = "" + System.currentTimeMillis() + '.' + suffix;
        return FileUtil.join(getDownloadDir(), name);
    }

}

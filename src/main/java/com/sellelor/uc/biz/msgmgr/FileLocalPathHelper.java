/*
 * Chooses where a downloaded file is saved in the configured document directory. The cleaned file
 * name is kept unless a file of that name already exists and a URL is given; in that case a hex
 * hash of the URL is put before the extension.
 */
package com.sellelor.uc.biz.msgmgr;

import android.text.TextUtils;

import com.sellelor.uc.base.common.Configuration;

import java.io.File;

/**
 * 文件下载的本地保存路径：同名不同地址的文件按地址区分
 */
public class FileLocalPathHelper {

    public String getLocalSavePath(String fileName, String url) {
        String dir = Configuration.getDocumentDirectoryPath();
        // Each of \ / : * ? " < > | becomes an underscore, and an empty or null name becomes
        // "file".
        String name = TextUtils.isEmpty(fileName) ? "file" : fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(dir, name);
        if (!file.exists() || TextUtils.isEmpty(url)) {
            return file.getAbsolutePath();
        }
        String key = Integer.toHexString(url.hashCode());
        int dot = name.lastIndexOf('.');
        // Example: "report.pdf" with key "1a2b" gives "report_1a2b.pdf". A name with no dot, or
        // only a leading dot such as ".cfg", gets "_1a2b" appended at the end. The same URL always
        // gives the same key.
        String newName = dot > 0 ? name.substring(0, dot) + "_" + key + name.substring(dot) : name + "_" + key;
        return new File(dir, newName).getAbsolutePath();
    }
}

/*
 * Serializes objects to JSON with Gson and writes the text to a named file as UTF-8, for offline
 * caching.
 */
package com.velvovik.library.util;

import com.google.gson.Gson;

/**
 * 离线缓存：对象与 json 文件之间的转换
 */
public class UtilOffline {

    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }

    public static void convertJsonToFile(String fileName, Object object) {
        // A null object writes nothing, so any existing file stays as it was.
        if (object == null) {
            return;
        }
        UtilFile.writeFileData(fileName, objectToJson(object), "UTF-8");
    }
}

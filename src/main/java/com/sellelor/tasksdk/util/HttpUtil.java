/*
 * Builds the headers for HTTP requests: the cached user id, the cached session id and a fixed
 * version value of 4.
 */
package com.sellelor.tasksdk.util;

import com.sellelor.tasksdk.core.CacheManager;

import java.util.HashMap;
import java.util.Map;

public class HttpUtil {

    /**
     * 获取HTTP请求的头
     */
    public static Map<String, String> getHeaderList() {
        long userId = CacheManager.instance().getUserId();
        String sessionId = CacheManager.instance().getSessionId();
        int version = 4;

        // A new map is built on each call, sized for the three headers, so callers can change it
        // freely; a null session id is stored as a null value, which HashMap allows.
        Map<String, String> headerList = new HashMap<>(3);
        headerList.put("User-Id", String.valueOf(userId));
        headerList.put("Session-Id", sessionId);
        headerList.put("v", String.valueOf(version));

        return headerList;
    }
}

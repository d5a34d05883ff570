/*
 * Keeps avatar paths in a HashMap keyed by user id, inside a singleton created on first use.
 * getInstance locks the class and the other two methods lock the instance, and nothing is written
 * to storage.
 */
package com.cydelix.db.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * 会议聊天中用户的头像路径
 */
public class DaoChatUser {
    private static DaoChatUser instance;
    private final Map<Long, String> imagePaths = new HashMap<>();

    public static synchronized DaoChatUser getInstance() {
        if (instance == null) {
            instance = new DaoChatUser();
        }
        return instance;
    }

    public synchronized void saveImagePath(long userId, String path) {
        // A second save for the same id replaces the first path.
        imagePaths.put(userId, path);
    }

    /**
     * 没有头像时为null
     */
    public synchronized String queryImagePath(long userId) {
        return imagePaths.get(userId);
    }
}

/*
 * Keeps one process-wide map from user ID to user, created on first use. Every method synchronizes
 * on the instance, so threads can add, remove and look up users at the same time. The map keeps
 * insertion order.
 */
package com.cydelix.client.tangsdkwapper;

import com.cydelix.client.bean.CbTangUser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 当前会议的用户列表
 */
public class MainBusiness {
    private static MainBusiness instance;
    private final Map<Long, CbTangUser> users = new LinkedHashMap<>();

    public static synchronized MainBusiness getInstance() {
        if (instance == null) {
            instance = new MainBusiness();
        }
        return instance;
    }

    public synchronized void addUser(CbTangUser user) {
        // Adding an ID that is already present replaces the user but keeps its first position.
        users.put(user.getUserId(), user);
    }

    public synchronized void removeUser(long userId) {
        users.remove(userId);
    }

    /**
     * 不在会议中时为null
     */
    public synchronized CbTangUser getUserByID(long userId) {
        return users.get(userId);
    }

    public synchronized void clear() {
        users.clear();
    }
}

/*
 * Process-wide map from string keys to objects, with every access synchronized on the single
 * instance. pull leaves the entry in place, so the object stays referenced until remove is called.
 */
package com.sellelor.base.local;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的对象缓存，用于在界面之间传递大数据
 */
public class MemoryCache {

    private static final MemoryCache instance = new MemoryCache();

    private final Map<String, Object> cache = new HashMap<String, Object>();

    private MemoryCache() {
    }

    public static MemoryCache instance() {
        return instance;
    }

    public synchronized void push(String key, Object value) {
        cache.put(key, value);
    }

    public synchronized Object pull(String key) {
        return cache.get(key);
    }

    public synchronized Object remove(String key) {
        return cache.remove(key);
    }
}

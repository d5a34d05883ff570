/*
 * Process-wide registry that maps a long key, per the class comment a session id, to the
 * JobHandler that receives send results. It is created lazily by instance() and backed by a
 * ConcurrentHashMap, so threads can put, get and remove handlers without further locking.
 */
package com.sellelor.uc.biz.msgmgr;

import com.sellelor.uc.base.log.JobHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按会话ID管理消息发送结果回调handler
 */
public class JobHandlerManager {

    private static JobHandlerManager instance;

    private final ConcurrentHashMap<Long, JobHandler> handlerMap = new ConcurrentHashMap<Long, JobHandler>();

    private JobHandlerManager() {
    }

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized JobHandlerManager instance() {
        if (instance == null) {
            instance = new JobHandlerManager();
        }
        return instance;
    }

    public void putJobHandler(long key, JobHandler handler) {
        // Null handlers are skipped because ConcurrentHashMap rejects null values. A second put
        // with the same key replaces the earlier handler.
        if (handler != null) {
            handlerMap.put(key, handler);
        }
    }

    public JobHandler getJobHandler(long key) {
        return handlerMap.get(key);
    }

    public void removeJobHandler(long key) {
        handlerMap.remove(key);
    }
}

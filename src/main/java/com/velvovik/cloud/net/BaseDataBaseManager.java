/*
 * Gives each manager one lock object; getLock lets callers take the same lock to group several
 * calls.
 */
package com.velvovik.cloud.net;

/**
 * 数据库管理类的基类：同一个库的读写都在 mLock 上同步
 */
public class BaseDataBaseManager {

    protected final Object mLock = new Object();

    public Object getLock() {
        return mLock;
    }
}

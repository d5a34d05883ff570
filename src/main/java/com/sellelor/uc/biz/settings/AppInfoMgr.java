/*
 * Keeps a process-wide cache of AppInfo entries keyed by appId in a SparseArray, reached through a
 * lazily created singleton. Every cache method is synchronized on the instance. putAppInfo merges
 * each incoming entry with the cached one, so a missing status or event count does not erase a
 * known value. needUpdataStatus runs a list through the same merge and reports whether any entry
 * was new or different.
 */
package com.sellelor.uc.biz.settings;

import android.util.SparseArray;

import java.util.List;

public class AppInfoMgr
{
    private static final String TAG = AppInfoMgr.class.getSimpleName();

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AppInfoMgr instance;

    private SparseArray<AppInfo> appInfoCache;

    private AppInfoMgr()
    {
        appInfoCache = new SparseArray<AppInfo>();

    }

    public static AppInfoMgr getInstance()
    {
        if (instance == null)
        {
            synchronized (AppInfoMgr.class)
            {
                if (instance == null)
                {
                    instance = new AppInfoMgr();
                }
            }
        }
        return instance;
    }

    public synchronized void clearAppInfoCache()
    {
        if (appInfoCache != null)
        {
            appInfoCache.clear();
        }
        System.gc();
    }

    /**
     * Changes the passed-in entry before storing it: a null status is filled from the cached
     * entry, and an eventCount of -1 is replaced, together with displayCount, by the cached
     * values. Example: cached count 5 and incoming count -1 stores the new entry with count 5.
     */
    public synchronized void putAppInfo(int appId, AppInfo appInfo)
    {
        AppInfo localAppInfo = getAppInfo(appId);
        if (localAppInfo != null && localAppInfo.status != null && appInfo.status == null)
        {
            appInfo.status = localAppInfo.status;
        }

        if (localAppInfo != null && localAppInfo.eventCount != -1 && appInfo.eventCount == -1)
        {
            // 新数据未带事件计数时，保留已有的事件数据
            appInfo.eventCount = localAppInfo.eventCount;
            appInfo.displayCount = localAppInfo.displayCount;
        }

        appInfoCache.put(appId, appInfo);

    }

    public synchronized AppInfo getAppInfo(int appId)
    {
        // Ids of zero or below always give null, so an entry put under such an id cannot be read
        // back here.
        return appId > 0 ? appInfoCache.get(appId) : null;
    }

    public synchronized boolean isAppInfoExist(int appId)
    {
        return getAppInfo(appId) != null;
    }

    /**
     * An unknown id is added and counts as a change. A known id first inherits the cached status
     * if its own is null, then is stored only if valueEqual finds a difference. Returns true if at
     * least one entry was added or replaced; an empty list returns false.
     */
    public synchronized boolean needUpdataStatus(List<AppInfo> appInfoList)
    {
        boolean hasChange = false;

        for (AppInfo appInfo : appInfoList)
        {
            AppInfo existAppInfo = getAppInfo(appInfo.appId);
            if (existAppInfo == null)
            {
                hasChange = true;
                putAppInfo(appInfo.appId, appInfo);
            }
            else
            {
                if (appInfo.status == null)
                {
                    appInfo.status = existAppInfo.status;
                }

                if (!existAppInfo.valueEqual(appInfo))
                {
                    hasChange = true;
                    putAppInfo(appInfo.appId, appInfo);
                }
            }
        }
        return hasChange;
    }

    /**
     * Returns the live cache itself, not a copy; reads and writes through it bypass this class's
     * locking.
     */
    public synchronized SparseArray<AppInfo> getAppCache()
    {
        return appInfoCache;
    }
}

/*
 * Process-wide store of TripRemindInfo keyed by event id, created lazily by getInstance. The
 * singleton creation and every read and write of the map lock on the same TAG string, so all
 * callers share one lock.
 */
package com.sellelor.uc.biz.conf;

import java.util.HashMap;
import java.util.Map;

public class TripRemindMgr {
    public static final String TAG = TripRemindMgr.class.getSimpleName();
    private static TripRemindMgr instance;
    private Map<Long, TripRemindInfo> tripInfos = new HashMap<Long, TripRemindInfo>();
    private TripRemindMgr() {

    }

    public static TripRemindMgr getInstance(){
        if(instance == null){
            synchronized (TAG){
                if(instance == null){
                    instance = new TripRemindMgr();
                }
            }
        }
        return instance;
    }

    public void clearRemindInfos(){
        synchronized (TAG){
            tripInfos.clear();
        }
    }

    /**
     * A second push for the same eventId replaces the earlier info.
     */
    public void pushRemindInfo(long eventId, TripRemindInfo tripInfo){
        synchronized (TAG){
            tripInfos.put(eventId, tripInfo);
        }
    }

    public boolean hasRemindInfo(long eventId){
        synchronized (TAG){
            return tripInfos.containsKey(eventId);
        }
    }

    /**
     * Returns null for an unknown eventId; hasRemindInfo tells that case apart from a stored null.
     */
    public TripRemindInfo getRemindInfo(long eventId){
        synchronized (TAG){
            return tripInfos.get(eventId);
        }
    }

}

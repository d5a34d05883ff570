/*
 * Relays MfThird callbacks to subscribers. Each of the five incoming calls is wrapped in an
 * EventRunnable and handed to MainThreadUtil.runOnMainThread. It is then delivered to all full
 * IMfThirdEvent listeners, and afterwards to the listeners of the single narrow interface for that
 * callback. registerEvent and unregisterEvent place an object in these copy-on-write lists, or
 * remove it, according to the interfaces it implements.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.MfThird;
import com.sellelor.tasksdk.core.event.MfThirdEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 第三方事件观察者
 */
public class MfThirdEventListener implements MfThirdEvent.IMfThirdEvent {

    /**
     * Full subscribers receive all five callbacks. registerEvent keeps them out of the narrow
     * lists below, so no event reaches one of them twice.
     */
    private CopyOnWriteArrayList<MfThirdEvent.IMfThirdEvent> events             = new CopyOnWriteArrayList<MfThirdEvent.IMfThirdEvent>(); //第三方事件
    private CopyOnWriteArrayList<MfThirdEvent.IMfThirdCreateEvent> createEvents = new CopyOnWriteArrayList<MfThirdEvent.IMfThirdCreateEvent>(); //第三方事件
    private CopyOnWriteArrayList<MfThirdEvent.IMfThirdDeleteEvent> deleteEvents = new CopyOnWriteArrayList<MfThirdEvent.IMfThirdDeleteEvent>(); //第三方事件
    private CopyOnWriteArrayList<MfThirdEvent.IMfThirdGetEvent> getEvents       = new CopyOnWriteArrayList<MfThirdEvent.IMfThirdGetEvent>(); //第三方事件
    private CopyOnWriteArrayList<MfThirdEvent.IMfThirdGetLocalEvent> getLocalEvents = new CopyOnWriteArrayList<MfThirdEvent.IMfThirdGetLocalEvent>(); //第三方事件
    private CopyOnWriteArrayList<MfThirdEvent.IMfThirdRefreshEvent> refreshEvents   = new CopyOnWriteArrayList<MfThirdEvent.IMfThirdRefreshEvent>(); //第三方事件

    @Override
    public void onMfThirdCreate(final int callId, final ReturnData<MfThird> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<MfThird>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<MfThird> rs) {
                // Iteration walks a snapshot of the copy-on-write list. A listener that registers
                // or unregisters during delivery causes no ConcurrentModificationException, and
                // the change takes effect only from the next event.
                for (MfThirdEvent.IMfThirdEvent tmp : events) {
                    tmp.onMfThirdCreate(callId, rs);
                }
                for (MfThirdEvent.IMfThirdCreateEvent tmp : createEvents) {
                    tmp.onMfThirdCreate(callId, rs);
                }
            }
        });
    }

    @Override
    public void onMfThirdDelete(final int callId, final ReturnData<String> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<String>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<String> rs) {
                for (MfThirdEvent.IMfThirdEvent tmp : events) {
                    tmp.onMfThirdDelete(callId, rs);
                }
                for (MfThirdEvent.IMfThirdDeleteEvent tmp : deleteEvents) {
                    tmp.onMfThirdDelete(callId, rs);
                }
            }
        });
    }

    @Override
    public void onMfThirdGet(final int callId, final ReturnData<MfThird> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<MfThird>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<MfThird> rs) {
                for (MfThirdEvent.IMfThirdEvent tmp : events) {
                    tmp.onMfThirdGet(callId, rs);
                }
                for (MfThirdEvent.IMfThirdGetEvent tmp : getEvents) {
                    tmp.onMfThirdGet(callId, rs);
                }
            }
        });
    }

    @Override
    public void onMfThirdGetLocal(final int callId, final ReturnData<MfThird> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<MfThird>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<MfThird> rs) {
                for (MfThirdEvent.IMfThirdEvent tmp : events) {
                    tmp.onMfThirdGetLocal(callId, rs);
                }
                for (MfThirdEvent.IMfThirdGetLocalEvent tmp : getLocalEvents) {
                    tmp.onMfThirdGetLocal(callId, rs);
                }
            }
        });
    }

    @Override
    public void onMfThirdRefresh(final int callId, final ReturnData<String> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<String>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<String> rs) {
                for (MfThirdEvent.IMfThirdEvent tmp : events) {
                    tmp.onMfThirdRefresh(callId, rs);
                }
                for (MfThirdEvent.IMfThirdRefreshEvent tmp : refreshEvents) {
                    tmp.onMfThirdRefresh(callId, rs);
                }
            }
        });
    }

    /**
     * A null, or an object implementing none of the six interfaces, passes no instanceof test and
     * is ignored. CopyOnWriteArrayList.add keeps duplicates, so a second registration doubles
     * delivery.
     */
    public void registerEvent(Object eventObj) {
        // The full interface wins: such an object is stored only in events, even if it also
        // implements narrow ones. Dispatch walks events plus a narrow list, so storing it in both
        // would call it twice.
        if (eventObj instanceof MfThirdEvent.IMfThirdEvent) {
            events.add((MfThirdEvent.IMfThirdEvent) eventObj);
        } else {
            //IMfThirdCreateEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdCreateEvent) {
                createEvents.add((MfThirdEvent.IMfThirdCreateEvent) eventObj);
            }
            //IMfThirdDeleteEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdDeleteEvent) {
                deleteEvents.add((MfThirdEvent.IMfThirdDeleteEvent) eventObj);
            }
            //IMfThirdGetEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdGetEvent) {
                getEvents.add((MfThirdEvent.IMfThirdGetEvent) eventObj);
            }
            //IMfThirdGetLocalEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdGetLocalEvent) {
                getLocalEvents.add((MfThirdEvent.IMfThirdGetLocalEvent) eventObj);
            }
            //IMfThirdRefreshEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdRefreshEvent) {
                refreshEvents.add((MfThirdEvent.IMfThirdRefreshEvent) eventObj);
            }
        }
    }

    /**
     * Mirrors the sorting in registerEvent, so the object is looked for in the lists it was put
     * into. remove drops one equal element per call, and an unknown or null object leaves every
     * list unchanged.
     */
    public void unregisterEvent(Object eventObj) {
        if (eventObj instanceof MfThirdEvent.IMfThirdEvent) {
            events.remove(eventObj);
        } else {
            //IMfThirdCreateEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdCreateEvent) {
                createEvents.remove(eventObj);
            }
            //IMfThirdDeleteEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdDeleteEvent) {
                deleteEvents.remove(eventObj);
            }
            //IMfThirdGetEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdGetEvent) {
                getEvents.remove(eventObj);
            }
            //IMfThirdGetLocalEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdGetLocalEvent) {
                getLocalEvents.remove(eventObj);
            }
            //IMfThirdRefreshEvent
            if (eventObj instanceof MfThirdEvent.IMfThirdRefreshEvent) {
                refreshEvents.remove(eventObj);
            }
        }
    }
}

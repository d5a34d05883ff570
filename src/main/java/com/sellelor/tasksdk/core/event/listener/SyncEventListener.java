/*
 * Relays sync progress to listeners on the main thread: start, download, upload and message
 * results. Each callback posts a runnable that calls every full ISyncEvent listener and then every
 * listener for that single event. registerEvent and unregisterEvent choose lists by interface
 * type. A full listener goes only in syncEvents, and a partial one goes in each list it matches.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.event.SyncEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class SyncEventListener implements SyncEvent.ISyncEvent
{
    private static final String TAG = SyncEventListener.class.getSimpleName();

    /**
     * Full listeners are kept apart from the per-event lists, so each of them gets one call per
     * event.
     */
    private CopyOnWriteArrayList<SyncEvent.ISyncEvent> syncEvents = new CopyOnWriteArrayList<SyncEvent.ISyncEvent>();
    private CopyOnWriteArrayList<SyncEvent.ISyncDownEvent> syncDownEvents = new CopyOnWriteArrayList<SyncEvent.ISyncDownEvent>();
    private CopyOnWriteArrayList<SyncEvent.ISyncUpEvent> syncUpEvents = new CopyOnWriteArrayList<SyncEvent.ISyncUpEvent>();
    private CopyOnWriteArrayList<SyncEvent.ISyncStartEvent> syncStartEvents = new CopyOnWriteArrayList<SyncEvent.ISyncStartEvent>();
    private CopyOnWriteArrayList<SyncEvent.ISyncMsgEvent> syncMsgEvents = new CopyOnWriteArrayList<SyncEvent.ISyncMsgEvent>();

    @Override
    public void onSyncDown(final int callId, final ReturnData<Integer> result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<Integer>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<Integer> rs)
            {
                // Full listeners run first, then ISyncDownEvent listeners, both in registration
                // order and with the same callId.
                for (SyncEvent.ISyncEvent event : syncEvents)
                {
                    event.onSyncDown(callId, rs);
                }

                for (SyncEvent.ISyncDownEvent event : syncDownEvents)
                {
                    event.onSyncDown(callId, rs);
                }
            }
        });
    }

    @Override
    public void onSyncUp(final int callId, final ReturnData result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SyncEvent.ISyncEvent event : syncEvents)
                {
                    event.onSyncUp(callId, rs);
                }

                for (SyncEvent.ISyncUpEvent event : syncUpEvents)
                {
                    event.onSyncUp(callId, rs);
                }
            }
        });
    }

    @Override
    public void onSyncStart(final int callId, final boolean isSyncDown)
    {
        // onSyncStart has no result object, so null is passed as the runnable's result. The flag
        // is read from the final parameter captured by the anonymous class, and rs goes unused
        // inside run.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, null)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SyncEvent.ISyncEvent event : syncEvents)
                {
                    event.onSyncStart(callId, isSyncDown);
                }

                for (SyncEvent.ISyncStartEvent event : syncStartEvents)
                {
                    event.onSyncStart(callId, isSyncDown);
                }
            }
        });
    }

    @Override
    public void onSyncMsg(final int callId, final ReturnData result) {
        // Message results use the same two-stage order as the other sync callbacks.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData rs) {
                for (SyncEvent.ISyncEvent event : syncEvents) {
                    event.onSyncMsg(callId, rs);
                }

                for (SyncEvent.ISyncMsgEvent event : syncMsgEvents) {
                    event.onSyncMsg(callId, rs);
                }
            }
        });
    }


    /**
     * Nothing checks for duplicates, so the same object registered twice is notified twice. An
     * object that implements both ISyncDownEvent and ISyncUpEvent, but not ISyncEvent, is added to
     * both lists.
     */
    public void registerEvent(Object obj)
    {
        if (obj instanceof SyncEvent.ISyncEvent)
        {
            syncEvents.add((SyncEvent.ISyncEvent)obj);
        }
        else
        {
            if (obj instanceof SyncEvent.ISyncDownEvent)
            {
                syncDownEvents.add((SyncEvent.ISyncDownEvent)obj);
            }

            if (obj instanceof SyncEvent.ISyncUpEvent)
            {
                syncUpEvents.add((SyncEvent.ISyncUpEvent)obj);
            }

            if (obj instanceof SyncEvent.ISyncStartEvent)
            {
                syncStartEvents.add((SyncEvent.ISyncStartEvent)obj);
            }

            if (obj instanceof SyncEvent.ISyncMsgEvent) {
                syncMsgEvents.add((SyncEvent.ISyncMsgEvent) obj);
            }
        }
    }

    /**
     * Removes from the same lists registerEvent chose. Each call drops one occurrence per list,
     * and a null or unmatched object is ignored.
     */
    public void unregisterEvent(Object obj)
    {
        if (obj instanceof SyncEvent.ISyncEvent)
        {
            syncEvents.remove(obj);
        }
        else
        {
            if (obj instanceof SyncEvent.ISyncDownEvent)
            {
                syncDownEvents.remove(obj);
            }

            if (obj instanceof SyncEvent.ISyncUpEvent)
            {
                syncUpEvents.remove(obj);
            }

            if (obj instanceof SyncEvent.ISyncStartEvent)
            {
                syncStartEvents.remove(obj);
            }

            if (obj instanceof SyncEvent.ISyncMsgEvent) {
                syncMsgEvents.remove(obj);
            }
        }
    }
}

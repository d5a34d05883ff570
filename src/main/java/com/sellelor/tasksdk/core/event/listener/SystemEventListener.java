/*
 * Forwards network-change notices to listeners on the main thread, calling full ISystemEvent
 * listeners before INetworkEvent-only listeners. Registration picks exactly one list by type, and
 * only the network list rejects an object already present.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.core.event.SystemEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class SystemEventListener implements SystemEvent.ISystemEvent
{
    private CopyOnWriteArrayList<SystemEvent.INetworkEvent> networkEvents = new CopyOnWriteArrayList<SystemEvent.INetworkEvent>();
    private CopyOnWriteArrayList<SystemEvent.ISystemEvent> systemEvents = new CopyOnWriteArrayList<SystemEvent.ISystemEvent>();

    @Override
    public void onNetworkChange()
    {
        // A plain Runnable suffices here because this event carries no call id or result.
        MainThreadUtil.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (SystemEvent.ISystemEvent event : systemEvents)
                {
                    event.onNetworkChange();
                }

                for (SystemEvent.INetworkEvent event : networkEvents)
                {
                    event.onNetworkChange();
                }
            }
        });
    }

    /**
     * Because of the else-if, an ISystemEvent is never added to networkEvents, even if it also
     * implements INetworkEvent. The contains check keeps networkEvents free of repeats, while
     * systemEvents accepts duplicates.
     */
    public void registerEvent(Object obj)
    {
        if (obj instanceof SystemEvent.ISystemEvent)
        {
            systemEvents.add((SystemEvent.ISystemEvent)obj);
        }
        else if (obj instanceof SystemEvent.INetworkEvent && !networkEvents.contains(obj))
        {
            networkEvents.add((SystemEvent.INetworkEvent)obj);
        }
    }

    /**
     * Uses the same type order as registerEvent, so the object is looked for only in the list it
     * could have joined.
     */
    public void unregisterEvent(Object obj)
    {
        if (obj instanceof SystemEvent.ISystemEvent)
        {
            systemEvents.remove(obj);
        }
        else if (obj instanceof SystemEvent.INetworkEvent)
        {
            networkEvents.remove(obj);
        }
    }
}

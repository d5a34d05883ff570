/*
 * Delivers chat-draft load and save results to listeners on the main thread. Each callback posts a
 * runnable that calls every full IDraftEvent listener, then the listeners for that single event,
 * passing the same callId and result. registerEvent files a full listener only in draftEvents and
 * a partial one in each single-event list it matches. unregisterEvent removes the object from
 * those same lists.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskChatDraft;
import com.sellelor.tasksdk.core.event.TaskChatDraftEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class TaskChatDraftEventListener implements TaskChatDraftEvent.IDraftEvent
{
    private CopyOnWriteArrayList<TaskChatDraftEvent.IDraftLoadEvent> draftLoadEvents = new CopyOnWriteArrayList<TaskChatDraftEvent.IDraftLoadEvent>();
    private CopyOnWriteArrayList<TaskChatDraftEvent.IDraftSaveEvent> draftSaveEvents = new CopyOnWriteArrayList<TaskChatDraftEvent.IDraftSaveEvent>();
    /**
     * Full listeners. Unlike the two single-event lists, this one is not deduplicated, so
     * registering an object twice doubles its calls.
     */
    private CopyOnWriteArrayList<TaskChatDraftEvent.IDraftEvent> draftEvents = new CopyOnWriteArrayList<TaskChatDraftEvent.IDraftEvent>();

    @Override
    public void onDraftLoadEvent(final int callId, final ReturnData<TaskChatDraft> result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<TaskChatDraft>( callId, result)
        {
            @Override
            public void run(int callId, ReturnData<TaskChatDraft> result)
            {
                // Full listeners are called first, in registration order, then the load-only ones.
                for (TaskChatDraftEvent.IDraftEvent event : draftEvents)
                {
                    event.onDraftLoadEvent(callId, result);
                }

                for (TaskChatDraftEvent.IDraftLoadEvent event : draftLoadEvents)
                {
                    event.onDraftLoadEvent(callId, result);
                }
            }
        });
    }

    @Override
    public void onDraftSaveEvent(final int callId, final ReturnData result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<Long>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData result)
            {
                // Save results follow the same order: full listeners, then IDraftSaveEvent
                // listeners.
                for (TaskChatDraftEvent.IDraftEvent event : draftEvents)
                {
                    event.onDraftSaveEvent(callId, result);
                }

                for (TaskChatDraftEvent.IDraftSaveEvent event : draftSaveEvents)
                {
                    event.onDraftSaveEvent(callId, result);
                }
            }
        });
    }

    /**
     * An IDraftEvent is placed only in draftEvents. Otherwise each single-event interface is
     * checked on its own, and contains stops an object from being listed twice, so repeat
     * registration of a partial listener adds nothing.
     */
    public void registerEvent(Object obj)
    {
        if (obj instanceof TaskChatDraftEvent.IDraftEvent)
        {
            draftEvents.add((TaskChatDraftEvent.IDraftEvent)obj);
        }
        else
        {
            if (obj instanceof TaskChatDraftEvent.IDraftLoadEvent && !draftLoadEvents.contains(obj))
            {
                draftLoadEvents.add((TaskChatDraftEvent.IDraftLoadEvent) obj);
            }

            if (obj instanceof TaskChatDraftEvent.IDraftSaveEvent && !draftSaveEvents.contains(obj))
            {
                draftSaveEvents.add((TaskChatDraftEvent.IDraftSaveEvent) obj);
            }
        }
    }

    /**
     * Same sorting as registerEvent. Since the single-event lists hold at most one copy of an
     * object, one call fully removes a partial listener, while a full listener registered twice
     * needs two calls.
     */
    public void unregisterEvent(Object obj)
    {
        if (obj instanceof TaskChatDraftEvent.IDraftEvent)
        {
            draftEvents.remove(obj);
        }
        else
        {
            if (obj instanceof TaskChatDraftEvent.IDraftLoadEvent)
            {
                draftLoadEvents.remove(obj);
            }

            if (obj instanceof TaskChatDraftEvent.IDraftSaveEvent)
            {
                draftSaveEvents.remove(obj);
            }
        }
    }
}

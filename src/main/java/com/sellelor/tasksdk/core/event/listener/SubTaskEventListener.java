/*
 * Fans out sub-task results to registered listeners on the main thread. Each ISubTaskEvent
 * callback posts a runnable through MainThreadUtil. When that runnable runs, it calls every
 * listener that implements the whole ISubTaskEvent interface, then every listener registered for
 * that single event type. registerEvent sorts an object into lists by the interfaces it
 * implements, and unregisterEvent removes it from the same lists. The eight lists are
 * copy-on-write, so adding or removing a listener, even from inside a callback, does not disturb a
 * dispatch already iterating; the change shows up from the next dispatch.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.SubTaskEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements ISubTaskEvent itself, so one instance can receive every sub-task callback while any
 * number of listeners register with it.
 */
public class SubTaskEventListener implements SubTaskEvent.ISubTaskEvent
{
    /**
     * Listeners for every sub-task callback. An object in this list is never also put in the
     * single-event lists below, so it receives each event once.
     */
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskEvent> subTaskEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskEvent>();
    /**
     * One list per single-event interface follows. An object that implements several of them, but
     * not ISubTaskEvent, sits in each matching list.
     */
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskCreateEvent> subTaskCreateEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskCreateEvent>();
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskUpdateEvent> subTaskUpdateEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskUpdateEvent>();
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskUpdateProEvent> subTaskUpdateProEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskUpdateProEvent>();
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskDeleteEvent> subTaskDeleteEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskDeleteEvent>();
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskQueryEvent> subTaskQueryEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskQueryEvent>();
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskCompleteEvent> subTaskCompleteEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskCompleteEvent>();
    private CopyOnWriteArrayList<SubTaskEvent.ISubTaskUndoCompleteEvent> subTaskUndoCompleteEvents = new CopyOnWriteArrayList<SubTaskEvent.ISubTaskUndoCompleteEvent>();

    @Override
    public void onSubTaskCreate(final int callId, final ReturnData<SubTask> rs)
    {
        // Dispatch is deferred to the main thread, and the lists are read only when the runnable
        // runs. A listener unregistered between this call and that moment is therefore not called.
        MainThreadUtil.runOnMainThread(new EventRunnable<SubTask>(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData<SubTask> rs)
            {
                // Whole-interface listeners always run before single-event ones, and each list is
                // walked in registration order.
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskCreate(callId, rs);
                }

                for (SubTaskEvent.ISubTaskCreateEvent event : subTaskCreateEvents)
                {
                    event.onSubTaskCreate(callId, rs);
                }
            }
        });
    }

    @Override
    public void onSubTaskDelete(final int callId, final ReturnData rs)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskDelete(callId, rs);
                }

                for (SubTaskEvent.ISubTaskDeleteEvent event : subTaskDeleteEvents)
                {
                    event.onSubTaskDelete(callId, rs);
                }
            }
        });

    }

    @Override
    public void onSubTaskUpdate(final int callId, final ReturnData rs)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskUpdate(callId, rs);
                }

                for (SubTaskEvent.ISubTaskUpdateEvent event : subTaskUpdateEvents)
                {
                    event.onSubTaskUpdate(callId, rs);
                }
            }
        });

    }

    @Override
    public void onSubTaskUpdatePro(final int callId, final ReturnData rs)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskUpdatePro(callId, rs);
                }

                for (SubTaskEvent.ISubTaskUpdateProEvent event : subTaskUpdateProEvents)
                {
                    event.onSubTaskUpdatePro(callId, rs);
                }
            }
        });
    }

    @Override
    public void onSubTaskQuery(final int callId, final ReturnData rs)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskQuery(callId, rs);
                }

                for (SubTaskEvent.ISubTaskQueryEvent event : subTaskQueryEvents)
                {
                    event.onSubTaskQuery(callId, rs);
                }
            }
        });
    }

    /**
     * The generic EventRunnable keeps the UpdateReturnValue type through to the listeners'
     * onSubTaskComplete signatures.
     */
    @Override
    public void onSubTaskComplete(final int callId, final ReturnData<UpdateReturnValue> rs)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<UpdateReturnValue>(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData<UpdateReturnValue> rs)
            {
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskComplete(callId, rs);
                }

                for (SubTaskEvent.ISubTaskCompleteEvent event : subTaskCompleteEvents)
                {
                    event.onSubTaskComplete(callId, rs);
                }
            }
        });
    }

    @Override
    public void onSubTaskUndoComplete(final int callId, final ReturnData<String> rs)
    {
        // Undo-complete follows the same two stages: full listeners first, then
        // ISubTaskUndoCompleteEvent listeners, all with the same callId.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (SubTaskEvent.ISubTaskEvent event : subTaskEvents)
                {
                    event.onSubTaskUndoComplete(callId, rs);
                }

                for (SubTaskEvent.ISubTaskUndoCompleteEvent event : subTaskUndoCompleteEvents)
                {
                    event.onSubTaskUndoComplete(callId, rs);
                }
            }
        });
    }


    /**
     * An ISubTaskEvent goes only into subTaskEvents. Anything else is checked against each
     * single-event interface on its own, so an object implementing both create and delete lands in
     * two lists. Nothing checks for duplicates, so registering the same object twice makes it
     * receive each event twice. Null, and objects implementing none of these interfaces, are
     * ignored because instanceof is false for them.
     */
    public void registerEvent(Object obj)
    {
        if (obj instanceof SubTaskEvent.ISubTaskEvent)
        {
            subTaskEvents.add((SubTaskEvent.ISubTaskEvent)obj);
        }
        else
        {
            // Separate ifs rather than else-if, so one object can join several lists.
            if (obj instanceof SubTaskEvent.ISubTaskCreateEvent)
            {
                subTaskCreateEvents.add((SubTaskEvent.ISubTaskCreateEvent)obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskUpdateEvent)
            {
                subTaskUpdateEvents.add((SubTaskEvent.ISubTaskUpdateEvent)obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskUpdateProEvent)
            {
                subTaskUpdateProEvents.add((SubTaskEvent.ISubTaskUpdateProEvent)obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskDeleteEvent)
            {
                subTaskDeleteEvents.add((SubTaskEvent.ISubTaskDeleteEvent)obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskQueryEvent)
            {
                subTaskQueryEvents.add((SubTaskEvent.ISubTaskQueryEvent)obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskCompleteEvent)
            {
                subTaskCompleteEvents.add((SubTaskEvent.ISubTaskCompleteEvent)obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskUndoCompleteEvent)
            {
                subTaskUndoCompleteEvents.add((SubTaskEvent.ISubTaskUndoCompleteEvent)obj);
            }
        }
    }

    /**
     * Mirrors registerEvent's sorting, so the object leaves exactly the lists it was put in.
     * CopyOnWriteArrayList.remove drops only the first equal element, so an object registered
     * twice needs two calls. Unregistering an object that was never registered changes nothing.
     */
    public void unregisterEvent(Object obj)
    {
        // A full listener skips the single-event lists here too, matching where registerEvent
        // stored it.
        if (obj instanceof SubTaskEvent.ISubTaskEvent)
        {
            subTaskEvents.remove(obj);
        }
        else
        {
            if (obj instanceof SubTaskEvent.ISubTaskCreateEvent)
            {
                subTaskCreateEvents.remove(obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskUpdateEvent)
            {
                subTaskUpdateEvents.remove(obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskUpdateProEvent)
            {
                subTaskUpdateProEvents.remove(obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskDeleteEvent)
            {
                subTaskDeleteEvents.remove(obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskQueryEvent)
            {
                subTaskQueryEvents.remove(obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskCompleteEvent)
            {
                subTaskCompleteEvents.remove(obj);
            }

            if (obj instanceof SubTaskEvent.ISubTaskUndoCompleteEvent)
            {
                subTaskUndoCompleteEvents.remove(obj);
            }
        }
    }
}

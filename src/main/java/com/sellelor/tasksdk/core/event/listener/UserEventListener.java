/*
 * Fans out user-related results to registered listeners on the main thread. Callers invoke one of
 * the on-methods, and each posts a runnable through MainThreadUtil. That runnable first walks
 * listeners registered for the whole IUserEvent interface, then those registered for the one
 * narrow interface that matches the event. registerEvent and unregisterEvent sort objects into
 * seven lists, which are the only shared state. Because these are CopyOnWriteArrayLists,
 * registration from any thread may overlap with dispatch.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskStatData;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.event.UserEvent.IGetSettingValueEvent;
import com.sellelor.tasksdk.core.event.UserEvent.IGetSettingsEvent;
import com.sellelor.tasksdk.core.event.UserEvent.IStatEvent;
import com.sellelor.tasksdk.core.event.UserEvent.IUpdateSettingEvent;
import com.sellelor.tasksdk.core.event.UserEvent.IUserAuthorizeEvent;
import com.sellelor.tasksdk.core.event.UserEvent.IUserEvent;
import com.sellelor.tasksdk.core.event.UserEvent.IUserLogoutEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserEventListener implements IUserEvent
{
    /**
     * Holds listeners that implement the full IUserEvent interface. They receive every kind of
     * event and are always called before the narrower lists, and an object placed here is never
     * also put in the narrow lists below.
     */
    private CopyOnWriteArrayList<IUserEvent> mUserEvents = new CopyOnWriteArrayList<>();

    /**
     * Each remaining list holds objects that implement only single-event interfaces. One object
     * can sit in several of them if it implements several such interfaces.
     */
    private CopyOnWriteArrayList<IUserAuthorizeEvent> mUserAuthorizeEvents = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<IUserLogoutEvent> mUserLogoutEvents = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<IGetSettingValueEvent> mGetSettingValueEvents = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<IGetSettingsEvent> mGetSettingsEvents = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<IUpdateSettingEvent> mUpdateSettingEvents = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<IStatEvent> mStatEvents = new CopyOnWriteArrayList<>();

    public void onAuthorizeReturn(final int callId, final ReturnData<User> result)
    {
        // Dispatch is deferred to the main thread, so this returns before any listener runs. The
        // EventRunnable is built with callId and result, and its run override receives them as
        // callId and rs.
        MainThreadUtil.runOnMainThread(new EventRunnable<User>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<User> rs)
            {
                // Iterating a CopyOnWriteArrayList walks a snapshot. A listener added or removed
                // while this loop runs, even from inside a callback, does not change this pass and
                // cannot cause a ConcurrentModificationException.
                for (IUserEvent event : mUserEvents)
                {
                    event.onAuthorizeReturn(callId, rs);
                }
                for (IUserAuthorizeEvent event : mUserAuthorizeEvents)
                {
                    event.onAuthorizeReturn(callId, rs);
                }
            }
        });
    }

    @Override
    public void onAuthorizeStart(final int callId, final ReturnData result)
    {
        // Start notifications take a raw ReturnData and forward it unchanged to both listener
        // groups, the same way the typed returns do.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result)
        {
            @Override
            public void run(int callId, ReturnData rs)
            {
                for (IUserEvent event : mUserEvents)
                {
                    event.onAuthorizeStart(callId, rs);
                }
                for (IUserAuthorizeEvent event : mUserAuthorizeEvents)
                {
                    event.onAuthorizeStart(callId, rs);
                }
            }
        });
    }

    public void onGetSettingsReturn(final int callId, final ReturnData<List<UserSetting>> result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<UserSetting>>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<List<UserSetting>> rs)
            {
                for (IUserEvent event : mUserEvents)
                {
                    event.onGetSettingsReturn(callId, rs);
                }
                for (IGetSettingsEvent event : mGetSettingsEvents)
                {
                    event.onGetSettingsReturn(callId, rs);
                }
            }
        });
    }

    public void onLogoutReturn(final int callId, final ReturnData<Void> result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<Void>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<Void> rs)
            {
                for (IUserEvent event : mUserEvents)
                {
                    event.onLogoutReturn(callId, rs);
                }
                for (IUserLogoutEvent event : mUserLogoutEvents)
                {
                    event.onLogoutReturn(callId, rs);
                }
            }
        });
    }

    public void onGetSettingValueReturn(final int callId, final ReturnData<UserSetting> result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<UserSetting>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<UserSetting> rs)
            {
                for (IUserEvent event : mUserEvents)
                {
                    event.onGetSettingValueReturn(callId, rs);
                }
                for (IGetSettingValueEvent event : mGetSettingValueEvents)
                {
                    event.onGetSettingValueReturn(callId, rs);
                }
            }
        });
    }

    public void onUpdateSettingReturn(final int callId, final ReturnData<UserSetting> result)
    {
        MainThreadUtil.runOnMainThread(new EventRunnable<UserSetting>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<UserSetting> rs)
            {
                for (IUserEvent event : mUserEvents)
                {
                    event.onUpdateSettingReturn(callId, rs);
                }
                for (IUpdateSettingEvent event : mUpdateSettingEvents)
                {
                    event.onUpdateSettingReturn(callId, rs);
                }
            }
        });
    }

    public void onTaskStatQuery(final int callId, final ReturnData result)
    {
        // The raw ReturnData is typed as ReturnData<TaskStatData> only through the runnable's type
        // argument. Nothing here inspects its payload before it reaches the listeners.
        MainThreadUtil.runOnMainThread(new EventRunnable<TaskStatData>(callId, result)
        {
            @Override
            public void run(int callId, ReturnData<TaskStatData> rs)
            {
                for (IUserEvent event : mUserEvents)
                {
                    event.onTaskStatQuery(callId, rs);
                }
                for (IStatEvent event : mStatEvents)
                {
                    event.onTaskStatQuery(callId, rs);
                }
            }
        });
    }

    /**
     * Sorts obj into lists by the interfaces it implements. A full IUserEvent goes only into
     * mUserEvents, so it is called once per event. Otherwise the independent ifs let an object
     * that implements, say, both IUserAuthorizeEvent and IStatEvent land in both lists. Null, or
     * an object matching none of the interfaces, is ignored. There is no duplicate check, so
     * registering the same object twice makes it receive each event twice.
     */
    public void registerEvent(Object obj)
    {
        if(obj instanceof IUserEvent)
        {
            mUserEvents.add((IUserEvent) obj);
        }
        else {
            if(obj instanceof IUserAuthorizeEvent)
            {
                mUserAuthorizeEvents.add((IUserAuthorizeEvent) obj);
            }
            if(obj instanceof IUserLogoutEvent)
            {
                mUserLogoutEvents.add((IUserLogoutEvent) obj);
            }
            if(obj instanceof IGetSettingsEvent)
            {
                mGetSettingsEvents.add((IGetSettingsEvent) obj);
            }
            if(obj instanceof IGetSettingValueEvent)
            {
                mGetSettingValueEvents.add((IGetSettingValueEvent) obj);
            }
            if(obj instanceof IUpdateSettingEvent)
            {
                mUpdateSettingEvents.add((IUpdateSettingEvent) obj);
            }
            if(obj instanceof IStatEvent)
            {
                mStatEvents.add((IStatEvent) obj);
            }
        }
    }

    /**
     * Mirrors registerEvent's branching, so an object is looked for in the same lists it was added
     * to. remove drops only the first equal occurrence, so an object registered twice needs two
     * calls. Removing an object that was never registered does nothing.
     */
    public void unregisterEvent(Object obj)
    {
        if(obj instanceof IUserEvent)
        {
            mUserEvents.remove(obj);
        }
        else {
            if(obj instanceof IUserAuthorizeEvent)
            {
                mUserAuthorizeEvents.remove(obj);
            }
            if(obj instanceof IUserLogoutEvent)
            {
                mUserLogoutEvents.remove(obj);
            }
            if(obj instanceof IGetSettingsEvent)
            {
                mGetSettingsEvents.remove(obj);
            }
            if(obj instanceof IGetSettingValueEvent)
            {
                mGetSettingValueEvents.remove(obj);
            }
            if(obj instanceof IUpdateSettingEvent)
            {
                mUpdateSettingEvents.remove(obj);
            }
            if(obj instanceof IStatEvent)
            {
                mStatEvents.remove(obj);
            }
        }
    }
}

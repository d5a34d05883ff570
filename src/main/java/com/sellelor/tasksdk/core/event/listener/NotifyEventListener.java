/*
 * Routes the results of notification operations to registered listeners. This class implements the
 * full INotifyEvent callback set itself. Each callback wraps its callId and result in an
 * EventRunnable and passes it to MainThreadUtil.runOnMainThread. The runnable's run(callId, rs)
 * body first delivers the result to every full INotifyEvent listener, then to the one
 * narrow-interface list that serves that callback. registerEvent and unregisterEvent sort objects
 * into those fifteen lists by the interfaces they implement. The lists are the only state, shared
 * between the callers that register listeners and the dispatch bodies that read them.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.api.SessionStatus;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.TaskNotify;
import com.sellelor.tasksdk.core.event.NotifyEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Within any one callback, full listeners are called before narrow ones, and each group is called
 * in registration order. An exception thrown by a listener leaves the loop, so every listener
 * after it in that callback is skipped, including the whole narrow group.
 */
public class NotifyEventListener implements NotifyEvent.INotifyEvent{
    /**
     * Holds full listeners, which receive all nineteen callbacks. It is filled only with objects
     * that implement INotifyEvent.
     */
    private CopyOnWriteArrayList<NotifyEvent.INotifyEvent>notifyEvents;

    /**
     * Holds INotifySendEvent listeners and serves both onNotifyCreate and onNotifySend, so these
     * listeners see both kinds of result.
     */
    private CopyOnWriteArrayList<NotifyEvent.INotifySendEvent>notifyCreateEvents;
    private CopyOnWriteArrayList<NotifyEvent.INotifyPushEvent>notifyPushEvents;
    /**
     * Serves onNotifyDelete only.
     */
    private CopyOnWriteArrayList<NotifyEvent.INotifyDeleteEvent>commentDeleteEvents;
    private CopyOnWriteArrayList<NotifyEvent.INotifyQueryEvent>notifyQueryEvents;
    private CopyOnWriteArrayList<NotifyEvent.ICommentUndoDeleteEvent>commentUndoDeleteEvents;
    private CopyOnWriteArrayList<NotifyEvent.ITaskNotifyQueryListEvent>taskNotifyListEvents;
    /**
     * Serves both onTaskNotifyRead and onTaskUnreadCountQuery; no separate list exists for task
     * unread counts.
     */
    private CopyOnWriteArrayList<NotifyEvent.ITaskNotifyReadEvent>taskNotifyReadEvents;
    private CopyOnWriteArrayList<NotifyEvent.IUnreadCountQueryEvent>unreadCountQueryEvents;
    private CopyOnWriteArrayList<NotifyEvent.IUnreadCountQueryLocalEvent>unreadCountQueryLocalEvents;
    /**
     * Serves onSessionStatusQuery; the capitalised name is referenced as is in dispatch, register
     * and unregister.
     */
    private CopyOnWriteArrayList<NotifyEvent.ISessionStatusQueryEvent>SessionStatusQueryEvents;
    /**
     * Serves both onUnreadUserCountQuery and onUnreadUserListQuery.
     */
    private CopyOnWriteArrayList<NotifyEvent.INotifyUnreadEvent>unreadEvents;
    /**
     * Serves both onAtMsgListQuery and onAtMsgDel.
     */
    private CopyOnWriteArrayList<NotifyEvent.INotifyAtMsgEvent>atMsgEvents;
    private CopyOnWriteArrayList<NotifyEvent.INotifyRevocationEvent>revocationEvents;
    /**
     * Serves both onNotifyContentUpdate and onNotifyStateUpdate, so one listener receives content
     * and state changes alike.
     */
    private CopyOnWriteArrayList<NotifyEvent.INotifyUpdateEvent>updateEvents;

    /**
     * Every list starts empty and is assigned only here, so the dispatch loops need no null
     * checks. A callback that arrives before any registration iterates empty lists and reaches no
     * one.
     */
    public NotifyEventListener() {
        notifyEvents = new CopyOnWriteArrayList();
        notifyCreateEvents = new CopyOnWriteArrayList();
        notifyPushEvents = new CopyOnWriteArrayList();
        commentDeleteEvents = new CopyOnWriteArrayList();
        notifyQueryEvents = new CopyOnWriteArrayList();
        commentUndoDeleteEvents = new CopyOnWriteArrayList();
        taskNotifyListEvents = new CopyOnWriteArrayList();
        taskNotifyReadEvents = new CopyOnWriteArrayList();
        unreadCountQueryEvents = new CopyOnWriteArrayList();
        unreadCountQueryLocalEvents = new CopyOnWriteArrayList();
        SessionStatusQueryEvents = new CopyOnWriteArrayList();
        unreadEvents = new CopyOnWriteArrayList();
        atMsgEvents = new CopyOnWriteArrayList();
        revocationEvents = new CopyOnWriteArrayList();
        updateEvents = new CopyOnWriteArrayList();
    }

    /**
     * The listeners are not called from this method directly. Delivery happens inside the runnable
     * passed to MainThreadUtil.runOnMainThread, so listener code runs wherever that utility
     * schedules it.
     */
    @Override
    public void onNotifyCreate(int callid, ReturnData<Notify> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Notify>(callid, rs) {
            @Override
            public void run(int callId, ReturnData<Notify> rs) {
                // Iterating a CopyOnWriteArrayList walks a snapshot taken when the loop starts. A
                // listener that registers or unregisters during its callback does not disturb this
                // loop or throw ConcurrentModificationException; the change takes effect from the
                // next callback.
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyCreate(callId, rs);
                }
                // INotifySendEvent listeners receive this creation result as well as the send
                // result delivered by onNotifySend.
                for(NotifyEvent.INotifySendEvent event : notifyCreateEvents) {
                    event.onNotifyCreate(callId, rs);
                }
            }
        });
    }

    /**
     * Uses the raw EventRunnable and ReturnData types, so no result type is checked on the way to
     * listeners.
     */
    @Override
    public void onNotifyDelete(int callId, ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyDelete(callId, rs);
                }
                // Delete results go to the list named commentDeleteEvents, which holds
                // INotifyDeleteEvent listeners.
                for(NotifyEvent.INotifyDeleteEvent event : commentDeleteEvents) {
                    event.onNotifyDelete(callId, rs);
                }
            }
        });
    }

    /**
     * Query results reach full listeners and INotifyQueryEvent listeners only.
     */
    @Override
    public void onNotifyQuery(int callId, ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyQuery(callId, rs);
                }
                for(NotifyEvent.INotifyQueryEvent event : notifyQueryEvents) {
                    event.onNotifyQuery(callId, rs);
                }
            }
        });
    }

    /**
     * Keeps the Notify type parameter on the runnable, like the create, send, push and update
     * callbacks.
     */
    @Override
    public void onCommentUndoDelete(int callId, ReturnData<Notify> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Notify>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Notify> rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onCommentUndoDelete(callId, rs);
                }
                for(NotifyEvent.ICommentUndoDeleteEvent event : commentUndoDeleteEvents) {
                    event.onCommentUndoDelete(callId, rs);
                }
            }
        });
    }

    /**
     * The map-typed result passes through a raw EventRunnable, so listeners receive it as a raw
     * ReturnData, which the compiler accepts for their typed parameter.
     */
    @Override
    public void onUnreadCountsQuery(int callId, ReturnData<Map<String, Integer>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onUnreadCountsQuery(callId, rs);
                }
                for(NotifyEvent.IUnreadCountQueryEvent event : unreadCountQueryEvents) {
                    event.onUnreadCountsQuery(callId, rs);
                }
            }
        });
    }

    /**
     * The local variant has its own list, so a listener implementing only IUnreadCountQueryEvent
     * never sees results delivered here, and the reverse holds too.
     */
    @Override
    public void onUnreadCountsQueryLocal(int callId, ReturnData<Map<String, Integer>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onUnreadCountsQueryLocal(callId, rs);
                }
                for(NotifyEvent.IUnreadCountQueryLocalEvent event : unreadCountQueryLocalEvents) {
                    event.onUnreadCountsQueryLocal(callId, rs);
                }
            }
        });
    }

    /**
     * Session status lists go to full listeners and to the capitalised SessionStatusQueryEvents
     * list.
     */
    @Override
    public void onSessionStatusQuery(int callId, ReturnData<List<SessionStatus>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onSessionStatusQuery(callId, rs);
                }
                for(NotifyEvent.ISessionStatusQueryEvent event : SessionStatusQueryEvents) {
                    event.onSessionStatusQuery(callId, rs);
                }
            }
        });
    }

    /**
     * Task notification lists go to taskNotifyListEvents, not to the task read list used by the
     * next two callbacks.
     */
    @Override
    public void onTaskNotifyQueryList(int callId, ReturnData<List<TaskNotify>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onTaskNotifyQueryList(callId, rs);
                }
                for(NotifyEvent.ITaskNotifyQueryListEvent event : taskNotifyListEvents) {
                    event.onTaskNotifyQueryList(callId, rs);
                }
            }
        });
    }

    /**
     * Shares taskNotifyReadEvents with onTaskUnreadCountQuery.
     */
    @Override
    public void onTaskNotifyRead(int callId, ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onTaskNotifyRead(callId, rs);
                }
                for(NotifyEvent.ITaskNotifyReadEvent event : taskNotifyReadEvents) {
                    event.onTaskNotifyRead(callId, rs);
                }
            }
        });
    }

    /**
     * Goes to taskNotifyReadEvents. A listener must implement ITaskNotifyReadEvent to get task
     * unread counts unless it is a full listener.
     */
    @Override
    public void onTaskUnreadCountQuery(int callId, ReturnData<Map<String, Integer>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onTaskUnreadCountQuery(callId, rs);
                }
                for(NotifyEvent.ITaskNotifyReadEvent event : taskNotifyReadEvents) {
                    event.onTaskUnreadCountQuery(callId, rs);
                }
            }
        });
    }

    /**
     * Shares atMsgEvents with onAtMsgDel, so an INotifyAtMsgEvent listener gets both list and
     * delete results.
     */
    @Override
    public void onAtMsgListQuery(int callId, ReturnData<List<AtMsg>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onAtMsgListQuery(callId, rs);
                }
                for(NotifyEvent.INotifyAtMsgEvent event : atMsgEvents) {
                    event.onAtMsgListQuery(callId, rs);
                }
            }
        });
    }

    /**
     * The result payload is a long array passed through unchanged in type apart from the raw
     * runnable.
     */
    @Override
    public void onAtMsgDel(int callId, ReturnData<long[]> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onAtMsgDel(callId, rs);
                }
                for(NotifyEvent.INotifyAtMsgEvent event : atMsgEvents) {
                    event.onAtMsgDel(callId, rs);
                }
            }
        });
    }

    /**
     * Revocation results reach full listeners and revocationEvents only.
     */
    @Override
    public void onNotifyRevocation(int callId, ReturnData<String> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyRevocation(callId, rs);
                }
                for(NotifyEvent.INotifyRevocationEvent event : revocationEvents) {
                    event.onNotifyRevocation(callId, rs);
                }
            }
        });
    }

    /**
     * Shares unreadEvents with onUnreadUserListQuery.
     */
    @Override
    public void onUnreadUserCountQuery(int callId, ReturnData<Map<String, Integer>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onUnreadUserCountQuery(callId, rs);
                }
                for(NotifyEvent.INotifyUnreadEvent event : unreadEvents) {
                    event.onUnreadUserCountQuery(callId, rs);
                }
            }
        });
    }

    /**
     * Listeners receive the map of member lists through a raw ReturnData.
     */
    @Override
    public void onUnreadUserListQuery(int callId, ReturnData<Map<String, List<Member>>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            @Override
            public void run(int callId, ReturnData rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onUnreadUserListQuery(callId, rs);
                }
                for(NotifyEvent.INotifyUnreadEvent event : unreadEvents) {
                    event.onUnreadUserListQuery(callId, rs);
                }
            }
        });
    }

    /**
     * Uses the same notifyCreateEvents list as onNotifyCreate, calling its onNotifySend method
     * instead.
     */
    @Override
    public void onNotifySend(int callId, ReturnData<Notify> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Notify>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Notify> rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifySend(callId, rs);
                }
                for(NotifyEvent.INotifySendEvent event : notifyCreateEvents) {
                    event.onNotifySend(callId, rs);
                }
            }
        });
    }

    /**
     * Push results are the only callback served by notifyPushEvents.
     */
    @Override
    public void onNotifyPush(int callId, ReturnData<Notify> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Notify>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Notify> rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyPush(callId, rs);
                }
                for(NotifyEvent.INotifyPushEvent event : notifyPushEvents) {
                    event.onNotifyPush(callId, rs);
                }
            }
        });
    }

    /**
     * Shares updateEvents with onNotifyStateUpdate.
     */
    @Override
    public void onNotifyContentUpdate(int callId, ReturnData<Notify> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Notify>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Notify> rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyContentUpdate(callId, rs);
                }
                for(NotifyEvent.INotifyUpdateEvent event : updateEvents) {
                    event.onNotifyContentUpdate(callId, rs);
                }
            }
        });
    }

    /**
     * Delivered through the same two lists as content updates, calling onNotifyStateUpdate on
     * each.
     */
    @Override
    public void onNotifyStateUpdate(int callId, ReturnData<Notify> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Notify>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Notify> rs) {
                for(NotifyEvent.INotifyEvent event : notifyEvents) {
                    event.onNotifyStateUpdate(callId, rs);
                }
                for(NotifyEvent.INotifyUpdateEvent event : updateEvents) {
                    event.onNotifyStateUpdate(callId, rs);
                }
            }
        });
    }

    /**
     * An object that implements none of the interfaces, or null, fails every instanceof test and
     * is ignored. Adding the same object twice stores it twice, so it then gets each matching
     * callback twice. For example, an object implementing INotifyPushEvent and INotifyUpdateEvent
     * is added to notifyPushEvents and updateEvents. It then receives onNotifyPush,
     * onNotifyContentUpdate and onNotifyStateUpdate, and nothing else.
     */
    public void registerEvent(Object object) {
        // A full INotifyEvent listener already receives every callback, so it is kept only in notifyEvents.
        if(object instanceof NotifyEvent.INotifyEvent) {
            notifyEvents.add((NotifyEvent.INotifyEvent)object);
            return;
        }

        // These checks are independent ifs rather than else-ifs, so an object implementing several
        // narrow interfaces is added to every list that matches.
        if (object instanceof NotifyEvent.INotifySendEvent) {
            notifyCreateEvents.add((NotifyEvent.INotifySendEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyPushEvent) {
            notifyPushEvents.add((NotifyEvent.INotifyPushEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyDeleteEvent) {
            commentDeleteEvents.add((NotifyEvent.INotifyDeleteEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyQueryEvent) {
            notifyQueryEvents.add((NotifyEvent.INotifyQueryEvent)object);
        }
        if (object instanceof NotifyEvent.ICommentUndoDeleteEvent) {
            commentUndoDeleteEvents.add((NotifyEvent.ICommentUndoDeleteEvent)object);
        }
        if (object instanceof NotifyEvent.ITaskNotifyQueryListEvent) {
            taskNotifyListEvents.add((NotifyEvent.ITaskNotifyQueryListEvent)object);
        }
        // An ITaskNotifyReadEvent listener added here also receives onTaskUnreadCountQuery.
        if (object instanceof NotifyEvent.ITaskNotifyReadEvent) {
            taskNotifyReadEvents.add((NotifyEvent.ITaskNotifyReadEvent)object);
        }
        if (object instanceof NotifyEvent.IUnreadCountQueryEvent) {
            unreadCountQueryEvents.add((NotifyEvent.IUnreadCountQueryEvent)object);
        }
        if (object instanceof NotifyEvent.IUnreadCountQueryLocalEvent) {
            unreadCountQueryLocalEvents.add((NotifyEvent.IUnreadCountQueryLocalEvent)object);
        }
        if (object instanceof NotifyEvent.ISessionStatusQueryEvent) {
            SessionStatusQueryEvents.add((NotifyEvent.ISessionStatusQueryEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyUnreadEvent) {
            unreadEvents.add((NotifyEvent.INotifyUnreadEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyAtMsgEvent) {
            atMsgEvents.add((NotifyEvent.INotifyAtMsgEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyRevocationEvent) {
            revocationEvents.add((NotifyEvent.INotifyRevocationEvent)object);
        }
        if (object instanceof NotifyEvent.INotifyUpdateEvent) {
            updateEvents.add((NotifyEvent.INotifyUpdateEvent)object);
        }
    }

    /**
     * Repeats registerEvent's instanceof decisions, so an object is looked for in exactly the
     * lists it was added to. CopyOnWriteArrayList.remove drops only the first equal element; an
     * object registered twice needs two calls to stop receiving callbacks. Unregistering an object
     * that was never added, or null, changes nothing.
     */
    public void unregisterEvent(Object object) {
        // A full listener was stored only in notifyEvents, so it is removed only from there and
        // the narrow lists are left untouched.
        if(object instanceof NotifyEvent.INotifyEvent) {
            notifyEvents.remove(object);
            return;
        }

        // As in registration, each matching narrow list is checked separately, so one call removes
        // the object from all of them.
        if (object instanceof NotifyEvent.INotifySendEvent) {
            notifyCreateEvents.remove(object);
        }
        if (object instanceof NotifyEvent.INotifyPushEvent) {
            notifyPushEvents.remove(object);
        }
        if (object instanceof NotifyEvent.INotifyDeleteEvent) {
            commentDeleteEvents.remove(object);
        }
        if (object instanceof NotifyEvent.INotifyQueryEvent) {
            notifyQueryEvents.remove(object);
        }
        if (object instanceof NotifyEvent.ICommentUndoDeleteEvent) {
            commentUndoDeleteEvents.remove(object);
        }
        if (object instanceof NotifyEvent.ITaskNotifyQueryListEvent) {
            taskNotifyListEvents.remove(object);
        }
        if (object instanceof NotifyEvent.ITaskNotifyReadEvent) {
            taskNotifyReadEvents.remove(object);
        }
        if (object instanceof NotifyEvent.IUnreadCountQueryEvent) {
            unreadCountQueryEvents.remove(object);
        }
        if (object instanceof NotifyEvent.IUnreadCountQueryLocalEvent) {
            unreadCountQueryLocalEvents.remove(object);
        }
        if (object instanceof NotifyEvent.ISessionStatusQueryEvent) {
            SessionStatusQueryEvents.remove(object);
        }
        if (object instanceof NotifyEvent.INotifyUnreadEvent) {
            unreadEvents.remove(object);
        }
        if (object instanceof NotifyEvent.INotifyAtMsgEvent) {
            atMsgEvents.remove(object);
        }
        if (object instanceof NotifyEvent.INotifyRevocationEvent) {
            revocationEvents.remove(object);
        }
        // This is the last list checked. An object matching none of the narrow interfaces passes
        // through every test without effect.
        if (object instanceof NotifyEvent.INotifyUpdateEvent) {
            updateEvents.remove(object);
        }
    }
}

/*
 * Passes inbox-rule results for create, delete, update and get to registered listeners on the main
 * thread. Each incoming callback packs its callId and result into an EventRunnable and hands it to
 * MainThreadUtil.runOnMainThread. Inside that runnable, listeners of the whole IInboxRuleEvent
 * interface are called first, then listeners of the one matching single-event interface.
 * registerEvent and unregisterEvent sort each object into these lists by the interfaces it
 * implements.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.event.InboxRuleEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class implements IInboxRuleEvent itself, so whatever produces results calls it through the
 * same interface that full subscribers implement.
 */
public class InboxRuleEventListener implements InboxRuleEvent.IInboxRuleEvent {
    /**
     * Holds objects that implement the whole IInboxRuleEvent interface. registerEvent keeps such
     * an object out of the four single-event lists, so it is called once per event even if it also
     * implements a narrow interface.
     */
    private CopyOnWriteArrayList<InboxRuleEvent.IInboxRuleEvent> inboxRuleEvents = new CopyOnWriteArrayList();
    /**
     * This and the next three lists hold single-event listeners. An object that implements several
     * narrow interfaces is added to each matching list.
     */
    private CopyOnWriteArrayList<InboxRuleEvent.IInboxRuleCreateEvent> inboxRuleCreateEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<InboxRuleEvent.IInboxRuleDeleteEvent> inboxRuleDeleteEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<InboxRuleEvent.IInboxRuleUpdateEvent> inboxRuleUpdateEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<InboxRuleEvent.IInboxRuleGetEvent> inboxRuleGetEvents = new CopyOnWriteArrayList();


    @Override
    public void onInboxRuleCreate(final int callId, final ReturnData<InboxRule> rs) {
        // The lists are read when the runnable runs, not when this callback arrives. A listener
        // unregistered between the two is not called.
        MainThreadUtil.runOnMainThread(new EventRunnable<InboxRule>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<InboxRule> rs) {
                // Full listeners always come before single-event listeners. Each loop walks a
                // snapshot of its copy-on-write list, so a listener that registers or unregisters
                // during the loop causes no ConcurrentModificationException; the change applies
                // from the next event.
                for (InboxRuleEvent.IInboxRuleEvent event : inboxRuleEvents) {
                    event.onInboxRuleCreate(callId, rs);
                }
                for (InboxRuleEvent.IInboxRuleCreateEvent event : inboxRuleCreateEvents) {
                    event.onInboxRuleCreate(callId, rs);
                }

            }
        });
    }

    @Override
    public void onInboxRuleDelete(final int callId, final ReturnData<String> rs) {
        // Delete results carry a String instead of an InboxRule; the dispatch order is the same as
        // for create.
        MainThreadUtil.runOnMainThread(new EventRunnable<String>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<String> rs) {
                for (InboxRuleEvent.IInboxRuleEvent event : inboxRuleEvents) {
                    event.onInboxRuleDelete(callId, rs);
                }
                for (InboxRuleEvent.IInboxRuleDeleteEvent event : inboxRuleDeleteEvents) {
                    event.onInboxRuleDelete(callId, rs);
                }

            }
        });
    }

    @Override
    public void onInboxRuleUpdate(final int callId, final ReturnData<InboxRule> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<InboxRule>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<InboxRule> rs) {
                for (InboxRuleEvent.IInboxRuleEvent event : inboxRuleEvents) {
                    event.onInboxRuleUpdate(callId, rs);
                }
                for (InboxRuleEvent.IInboxRuleUpdateEvent event : inboxRuleUpdateEvents) {
                    event.onInboxRuleUpdate(callId, rs);
                }
            }
        });
    }

    @Override
    public void onInboxRuleGet(final int callId, final ReturnData<List<InboxRule>> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<InboxRule>>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<List<InboxRule>> rs) {
                for (InboxRuleEvent.IInboxRuleEvent event : inboxRuleEvents) {
                    event.onInboxRuleGet(callId, rs);
                }
                for (InboxRuleEvent.IInboxRuleGetEvent event : inboxRuleGetEvents) {
                    event.onInboxRuleGet(callId, rs);
                }
            }
        });
    }

    /**
     * There is no duplicate check: registering the same object twice adds it twice, and it is then
     * notified twice per event. An object that implements none of the interfaces, or null, fails
     * every instanceof test and is ignored.
     */
    public void registerEvent(Object obj) {
        if (obj instanceof InboxRuleEvent.IInboxRuleEvent) {
            inboxRuleEvents.add((InboxRuleEvent.IInboxRuleEvent) obj);
        } else {
            if (obj instanceof InboxRuleEvent.IInboxRuleCreateEvent) {
                inboxRuleCreateEvents.add((InboxRuleEvent.IInboxRuleCreateEvent) obj);
            }
            if (obj instanceof InboxRuleEvent.IInboxRuleDeleteEvent) {
                inboxRuleDeleteEvents.add((InboxRuleEvent.IInboxRuleDeleteEvent) obj);
            }
            if (obj instanceof InboxRuleEvent.IInboxRuleUpdateEvent) {
                inboxRuleUpdateEvents.add((InboxRuleEvent.IInboxRuleUpdateEvent) obj);
            }
            if (obj instanceof InboxRuleEvent.IInboxRuleGetEvent) {
                inboxRuleGetEvents.add((InboxRuleEvent.IInboxRuleGetEvent) obj);
            }
        }
    }

    /**
     * CopyOnWriteArrayList.remove drops only the first occurrence, so an object registered twice
     * stays notified until it is unregistered twice. A full-interface object is searched for only
     * in inboxRuleEvents, matching where registerEvent put it.
     */
    public void unregisterEvent(Object obj) {
        if (obj instanceof InboxRuleEvent.IInboxRuleEvent) {
            inboxRuleEvents.remove(obj);
        } else {
            if (obj instanceof InboxRuleEvent.IInboxRuleCreateEvent) {
                inboxRuleCreateEvents.remove(obj);
            }
            if (obj instanceof InboxRuleEvent.IInboxRuleDeleteEvent) {
                inboxRuleDeleteEvents.remove(obj);
            }
            if (obj instanceof InboxRuleEvent.IInboxRuleUpdateEvent) {
                inboxRuleUpdateEvents.remove(obj);
            }
            if (obj instanceof InboxRuleEvent.IInboxRuleGetEvent) {
                inboxRuleGetEvents.remove(obj);
            }
        }
    }
}

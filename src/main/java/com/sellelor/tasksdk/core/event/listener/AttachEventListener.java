/*
 * Fans attachment results out to registered subscribers on the main thread. Each incoming callback
 * wraps its call id and ReturnData in an EventRunnable handed to MainThreadUtil.runOnMainThread.
 * Its run method first calls every full IAttachEvent subscriber, then every subscriber of the
 * single-purpose interface for that callback. registerEvent and unregisterEvent decide which lists
 * an object lands in. The lists are read only when run executes, so the subscriber set used is the
 * one in place at that moment, not when the callback arrived.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.event.AttachEvent.IAttachCreateEvent;
import com.sellelor.tasksdk.core.event.AttachEvent.IAttachDeleteEvent;
import com.sellelor.tasksdk.core.event.AttachEvent.IAttachEvent;
import com.sellelor.tasksdk.core.event.AttachEvent.IAttachQueryEvent;
import com.sellelor.tasksdk.core.event.AttachEvent.IAttachUndoDeleteEvent;
import com.sellelor.tasksdk.core.event.AttachEvent.IAttachUpdateEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class AttachEventListener implements IAttachEvent {
    /**
     * Holds subscribers that implement the whole IAttachEvent interface; registerEvent puts such
     * an object only here, never in the narrow lists below, so the narrow loops never call it a
     * second time. Copy-on-write lists let the loops iterate a snapshot while other code registers
     * or unregisters.
     */
    private CopyOnWriteArrayList<IAttachEvent> attachEvents = new CopyOnWriteArrayList<IAttachEvent>();
    private CopyOnWriteArrayList<IAttachCreateEvent> attachCreateEvents = new CopyOnWriteArrayList<IAttachCreateEvent>();
    private CopyOnWriteArrayList<IAttachUpdateEvent> attachUpdateEvents = new CopyOnWriteArrayList<IAttachUpdateEvent>();
    private CopyOnWriteArrayList<IAttachDeleteEvent> attachDeleteEvents = new CopyOnWriteArrayList<IAttachDeleteEvent>();
    private CopyOnWriteArrayList<IAttachQueryEvent> attachQueryEvents = new CopyOnWriteArrayList<IAttachQueryEvent>();
    private CopyOnWriteArrayList<IAttachUndoDeleteEvent> attachUndoDeleteEvents = new CopyOnWriteArrayList<IAttachUndoDeleteEvent>();

    @Override
    public void onAttachCreate(final int callId, final ReturnData<Attach> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Attach>(callId, rs) {

            @Override
            public void run(int callId, ReturnData<Attach> rs) {
                // Full subscribers are notified before create-only ones. With A registered as
                // IAttachEvent and B as IAttachCreateEvent, A.onAttachCreate runs first, then B's.
                for (IAttachEvent event : attachEvents) {
                    event.onAttachCreate(callId, rs);
                }

                for (IAttachCreateEvent event : attachCreateEvents) {
                    event.onAttachCreate(callId, rs);
                }
            }

        });
    }

    @Override
    public void onAttachDelete(final int callId, final ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {

            @Override
            public void run(int callId, ReturnData rs) {
                for (IAttachEvent event : attachEvents) {
                    event.onAttachDelete(callId, rs);
                }

                for (IAttachDeleteEvent event : attachDeleteEvents) {
                    event.onAttachDelete(callId, rs);
                }
            }

        });
    }

    @Override
    public void onAttachUpdate(final int callId, final ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {

            @Override
            public void run(int callId, ReturnData rs) {
                for (IAttachEvent event : attachEvents) {
                    event.onAttachUpdate(callId, rs);
                }

                for (IAttachUpdateEvent event : attachUpdateEvents) {
                    event.onAttachUpdate(callId, rs);
                }
            }

        });
    }

    @Override
    public void onAttachQuery(final int callId, final ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {

            @Override
            public void run(int callId, ReturnData rs) {
                for (IAttachEvent event : attachEvents) {
                    event.onAttachQuery(callId, rs);
                }

                for (IAttachQueryEvent event : attachQueryEvents) {
                    event.onAttachQuery(callId, rs);
                }
            }

        });
    }
    
    @Override
    public void onAttachUndoDelete(final int callId, final ReturnData<Attach> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Attach>(callId, rs) {

            @Override
            public void run(int callId, ReturnData<Attach> rs) {
                for (IAttachEvent event : attachEvents) {
                    event.onAttachUndoDelete(callId, rs);
                }

                for (IAttachUndoDeleteEvent event : attachUndoDeleteEvents) {
                    event.onAttachUndoDelete(callId, rs);
                }
            }

        });
    }

    /**
     * Places obj by type: an IAttachEvent goes only into attachEvents. Any other object is added
     * to every narrow list whose interface it implements, so an object implementing both create
     * and delete lands in two lists. There is no duplicate check, so registering the same object
     * twice makes each event reach it twice.
     */
    public void registerEvent(Object obj) {
        if (obj instanceof IAttachEvent) {
            attachEvents.add((IAttachEvent) obj);
        } else {
            // These checks are independent ifs rather than else-ifs because one object may
            // implement several narrow interfaces.
            if (obj instanceof IAttachCreateEvent) {
                attachCreateEvents.add((IAttachCreateEvent) obj);
            }

            if (obj instanceof IAttachUpdateEvent) {
                attachUpdateEvents.add((IAttachUpdateEvent) obj);
            }

            if (obj instanceof IAttachDeleteEvent) {
                attachDeleteEvents.add((IAttachDeleteEvent) obj);
            }

            if (obj instanceof IAttachQueryEvent) {
                attachQueryEvents.add((IAttachQueryEvent) obj);
            }

            if (obj instanceof IAttachUndoDeleteEvent) {
                attachUndoDeleteEvents.add((IAttachUndoDeleteEvent) obj);
            }
        }
    }

    /**
     * Mirrors registerEvent's type split so an object is looked for in the same lists it was added
     * to. CopyOnWriteArrayList.remove drops only the first match, so an object registered twice
     * needs two calls to stop receiving events; an object never registered is ignored.
     */
    public void unregisterEvent(Object obj) {
        if (obj instanceof IAttachEvent) {
            attachEvents.remove(obj);
        } else {
            if (obj instanceof IAttachCreateEvent) {
                attachCreateEvents.remove(obj);
            }

            if (obj instanceof IAttachUpdateEvent) {
                attachUpdateEvents.remove(obj);
            }

            if (obj instanceof IAttachDeleteEvent) {
                attachDeleteEvents.remove(obj);
            }

            if (obj instanceof IAttachQueryEvent) {
                attachQueryEvents.remove(obj);
            }
            
            if (obj instanceof IAttachUndoDeleteEvent) {
                attachUndoDeleteEvents.remove(obj);
            }
        }
    }

}

/*
 * Fans member callbacks out to registered listeners. Each incoming IMemberEvent call is wrapped in
 * an EventRunnable and posted through MainThreadUtil.runOnMainThread. It is then delivered first
 * to every listener of the full IMemberEvent interface, and next to the listeners of the one
 * narrow interface that carries that callback. registerEvent and unregisterEvent sort an object
 * into these copy-on-write lists by the interfaces it implements, so a subscriber can take every
 * event or only the kinds it declares. The lists are the only shared state, and any thread may
 * register, unregister or dispatch.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.MemberEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemberEventListener implements MemberEvent.IMemberEvent {

    /**
     * Full subscribers: an object placed here receives all nine callbacks below, and registerEvent
     * keeps it out of every narrow list.
     */
    private CopyOnWriteArrayList<MemberEvent.IMemberEvent> memberEvents = new CopyOnWriteArrayList<>(); //IMemberEvent
    private CopyOnWriteArrayList<MemberEvent.IMemberLoadEvent> memberLoadEvents = new CopyOnWriteArrayList<>(); //IMemberLoadEvent
    /**
     * This list serves two callbacks, onAllMembersLoad and onMemberRequestLoad, rather than one.
     */
    private CopyOnWriteArrayList<MemberEvent.IAllMembersLoadEvent> allMemLoadEvents = new CopyOnWriteArrayList<>(); //IAllMembersLoadEvent
    private CopyOnWriteArrayList<MemberEvent.ISyncMemberEvent> memSyncEvents = new CopyOnWriteArrayList<>(); //ISyncMemberEvent
    private CopyOnWriteArrayList<MemberEvent.IMemberListLoadEvent> memListLoadEvents = new CopyOnWriteArrayList<>(); //IMemberListLoadEvent
    private CopyOnWriteArrayList<MemberEvent.IContacterListLoadEvent> contacterListEvents = new CopyOnWriteArrayList<>(); //IContacterListLoadEvent
    /**
     * onMemTopAdd, onMemTopDel and onMemTopLoad all reach this one list.
     */
    private CopyOnWriteArrayList<MemberEvent.IMemTopEvent> memTopEvents = new CopyOnWriteArrayList<>(); //IMemTopEvent


    /**
     * Delivery is deferred: this method only builds the runnable and hands it to
     * MainThreadUtil.runOnMainThread, and the loops in run do the notifying. Within one run every
     * listener receives the same result reference.
     */
    @Override
    public void onMemberInfoLoad(final int callId, final ReturnData<Member> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Member>(callId, result) {

            @Override
            public void run(int callId, ReturnData<Member> result) {
                // Full listeners are notified before narrow ones. Iterating a CopyOnWriteArrayList
                // walks a snapshot, so a listener that registers or unregisters during this loop
                // causes no ConcurrentModificationException and is only seen from the next event.
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMemberInfoLoad(callId, result);
                }
                // registerEvent never puts one object in both memberEvents and memberLoadEvents,
                // so no listener gets this callback twice unless it was registered twice.
                for (MemberEvent.IMemberLoadEvent memberLoadEvent : memberLoadEvents) {
                    memberLoadEvent.onMemberInfoLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onAllMembersLoad(final int callId, final ReturnData<List<Member>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {

            @Override
            public void run(int callId, ReturnData<List<Member>> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onAllMembersLoad(callId, result);
                }
                for (MemberEvent.IAllMembersLoadEvent allMemberLoadEvent : allMemLoadEvents) {
                    allMemberLoadEvent.onAllMembersLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onMemberRequestLoad(final int callId, final ReturnData<List<Member>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {

            @Override
            public void run(int callId, ReturnData<List<Member>> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMemberRequestLoad(callId, result);
                }
                for (MemberEvent.IAllMembersLoadEvent allMemberLoadEvent : allMemLoadEvents) {
                    allMemberLoadEvent.onMemberRequestLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onMembersSync(final int callId, final ReturnData<Integer> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Integer>(callId, result) {

            @Override
            public void run(int callId, ReturnData<Integer> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMembersSync(callId, result);
                }
                for (MemberEvent.ISyncMemberEvent syncMemberEvent : memSyncEvents) {
                    syncMemberEvent.onMembersSync(callId, result);
                }
            }
        });
    }

    @Override
    public void onMemberListLoad(final int callId, final ReturnData<List<Member>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {

            @Override
            public void run(int callId, ReturnData<List<Member>> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMemberListLoad(callId, result);
                }
                for (MemberEvent.IMemberListLoadEvent memberEvent : memListLoadEvents) {
                    memberEvent.onMemberListLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onContacterListLoad(final int callId, final ReturnData<List<Member>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {

            @Override
            public void run(int callId, ReturnData<List<Member>> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onContacterListLoad(callId, result);
                }
                for (MemberEvent.IContacterListLoadEvent memberEvent : contacterListEvents) {
                    memberEvent.onContacterListLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onMemTopAdd(final int callId, final ReturnData<Long> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Long>(callId, result) {

            @Override
            public void run(int callId, ReturnData<Long> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMemTopAdd(callId, result);
                }
                for (MemberEvent.IMemTopEvent memberEvent : memTopEvents) {
                    memberEvent.onMemTopAdd(callId, result);
                }
            }
        });
    }

    @Override
    public void onMemTopDel(final int callId, final ReturnData<Long> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Long>(callId, result) {

            @Override
            public void run(int callId, ReturnData<Long> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMemTopDel(callId, result);
                }
                for (MemberEvent.IMemTopEvent memberEvent : memTopEvents) {
                    memberEvent.onMemTopDel(callId, result);
                }
            }
        });
    }

    @Override
    public void onMemTopLoad(final int callId, final ReturnData<Map<Long, Boolean>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Map<Long, Boolean>>(callId, result) {

            @Override
            public void run(int callId, ReturnData<Map<Long, Boolean>> result) {
                for (MemberEvent.IMemberEvent memberEvent : memberEvents) {
                    memberEvent.onMemTopLoad(callId, result);
                }
                for (MemberEvent.IMemTopEvent memberEvent : memTopEvents) {
                    memberEvent.onMemTopLoad(callId, result);
                }
            }
        });
    }

    /**
     * Sorts a subscriber by its runtime type. A null, or an object implementing none of the
     * interfaces, fails every instanceof test and is dropped without error.
     * CopyOnWriteArrayList.add keeps duplicates, so registering the same object twice makes it
     * receive each event twice.
     */
    public void registerEvent(Object eventObj) {
        // An object implementing IMemberEvent goes only into memberEvents, even if it also
        // implements narrow interfaces. Every dispatch walks memberEvents and then a narrow list,
        // so adding it to both would deliver each event to it twice.
        if (eventObj instanceof MemberEvent.IMemberEvent) {
            memberEvents.add((MemberEvent.IMemberEvent) eventObj);
        } else {
            //IMemberLoadEvent
            if (eventObj instanceof MemberEvent.IMemberLoadEvent) {
                memberLoadEvents.add((MemberEvent.IMemberLoadEvent) eventObj);
            }
            //IAllMembersLoadEvent
            if (eventObj instanceof MemberEvent.IAllMembersLoadEvent) {
                allMemLoadEvents.add((MemberEvent.IAllMembersLoadEvent) eventObj);
            }
            //ISyncMemberEvent
            if (eventObj instanceof MemberEvent.ISyncMemberEvent) {
                memSyncEvents.add((MemberEvent.ISyncMemberEvent) eventObj);
            }
            //IMemberListLoadEvent
            if (eventObj instanceof MemberEvent.IMemberListLoadEvent) {
                memListLoadEvents.add((MemberEvent.IMemberListLoadEvent) eventObj);
            }
            //IContacterListLoadEvent
            if (eventObj instanceof MemberEvent.IContacterListLoadEvent) {
                contacterListEvents.add((MemberEvent.IContacterListLoadEvent) eventObj);
            }
            //IMemTopEvent
            if (eventObj instanceof MemberEvent.IMemTopEvent) {
                memTopEvents.add((MemberEvent.IMemTopEvent) eventObj);
            }
        }
    }

    /**
     * Classifies the object exactly as registerEvent did, so it is looked for in the lists it was
     * put into. CopyOnWriteArrayList.remove drops only the first equal element, so an object
     * registered twice needs two calls. Removing an absent or null object changes nothing.
     */
    public void unregisterEvent(Object eventObj) {
        if (eventObj instanceof MemberEvent.IMemberEvent) {
            memberEvents.remove(eventObj);
        } else {
            //IMemberLoadEvent
            if (eventObj instanceof MemberEvent.IMemberLoadEvent) {
                memberLoadEvents.remove(eventObj);
            }
            //IAllMembersLoadEvent
            if (eventObj instanceof MemberEvent.IAllMembersLoadEvent) {
                allMemLoadEvents.remove(eventObj);
            }
            //ISyncMemberEvent
            if (eventObj instanceof MemberEvent.ISyncMemberEvent) {
                memSyncEvents.remove(eventObj);
            }
            //IMemberListLoadEvent
            if (eventObj instanceof MemberEvent.IMemberListLoadEvent) {
                memListLoadEvents.remove(eventObj);
            }
            //IContacterListLoadEvent
            if (eventObj instanceof MemberEvent.IContacterListLoadEvent) {
                contacterListEvents.remove(eventObj);
            }
            //IMemTopEvent
            if (eventObj instanceof MemberEvent.IMemTopEvent) {
                memTopEvents.remove(eventObj);
            }
        }
    }
}

/*
 * Relays task-list results to many listeners. Each callback wraps its entrance and result in an
 * EventRunnable and passes it to MainThreadUtil.runOnMainThread. The runnable's run(int,
 * ReturnData) then notifies two groups in order: first the listeners that implement the whole
 * ITaskListEvent interface, then those that implement only the narrow interface for that callback.
 * registerEvent and unregisterEvent sort an object into these lists by the interfaces it
 * implements. Every list is a CopyOnWriteArrayList, so a list can change while a dispatch walks
 * it. The instance itself implements ITaskListEvent, so a producer can call it like any single
 * listener.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskAction;
import com.sellelor.tasksdk.core.event.TaskListEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance holds all eleven listener lists. Its callbacks only relay and never read entrance,
 * so any filtering by entrance is left to the listeners.
 */
public class TaskListEventListener implements TaskListEvent.ITaskListEvent {

    /**
     * Holds listeners that implement the full ITaskListEvent, and each callback notifies these
     * before the narrow list. registerEvent puts such an object here only, so it is never also
     * reached through a narrow list and hears each event once.
     */
    private CopyOnWriteArrayList<TaskListEvent.ITaskListEvent> taskListEvents = new CopyOnWriteArrayList<>();
    /**
     * Each list below serves one narrow interface, and one object may sit in several of them.
     * CopyOnWriteArrayList iterates over a snapshot taken when a loop starts, so a listener that
     * registers or unregisters during a dispatch does not break that loop, and the change shows
     * from the next loop that starts.
     */
    private CopyOnWriteArrayList<TaskListEvent.IMFTaskListEvent> mfTaskListEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.IMFCompleteListEvent> mfCompleteListEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.ISmartMFTaskListEvent> smfTaskListEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.ITaskNumStatEvent> numStatEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.ITaskListByTagEvent> taskListByTagEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.IContactNumStatEvent> contactNumStatEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.IContactListEvent> contactListEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.ISearchEvent> searchEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.ITaskListByTimeEvent> taskListByTimeEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskListEvent.ITaskArchiveListEvent> archiveListEvents = new CopyOnWriteArrayList<>();


    /**
     * Sends the MF task list result to the full listeners and then to mfTaskListEvents.
     */
    @Override
    public void onMFTaskListLoad(int entrance, final ReturnData<List<Task>> result) {
        // The parameters of run shadow the method's own entrance and result, so the loops pass on
        // whatever EventRunnable hands to run.
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Task>>(entrance, result) {
            @Override
            public void run(int entrance, ReturnData<List<Task>> result) {
                // Full listeners go first, and a narrow listener sees the same result only after
                // all of these have returned. An exception thrown by any listener leaves run and
                // skips every listener after it in this dispatch.
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onMFTaskListLoad(entrance, result);
                }

                for (TaskListEvent.IMFTaskListEvent listener : mfTaskListEvents) {
                    listener.onMFTaskListLoad(entrance, result);
                }
            }
        });
    }

    /**
     * The result is a raw ReturnData, so its payload type is not fixed here. It goes to the full
     * listeners and then to smfTaskListEvents.
     */
    @Override
    public void onSmartMFTaskListLoad(int entrance, final ReturnData result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onSmartMFTaskListLoad(entrance, result);
                }

                for (TaskListEvent.ISmartMFTaskListEvent listener : smfTaskListEvents) {
                    listener.onSmartMFTaskListLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Completed-list results go to mfCompleteListEvents, which is separate from mfTaskListEvents,
     * so a listener that implements only IMFTaskListEvent does not receive them.
     */
    @Override
    public void onMFCompleteListLoad(int entrance, final ReturnData<List<Task>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Task>>(entrance, result) {
            @Override
            public void run(int entrance, ReturnData<List<Task>> result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onMFCompleteListLoad(entrance, result);
                }

                for (TaskListEvent.IMFCompleteListEvent listener : mfCompleteListEvents) {
                    listener.onMFCompleteListLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Sends statistics keyed by String to numStatEvents. Contact statistics keyed by Long arrive
     * through onContactNumStatLoad and use a different list.
     */
    @Override
    public void onNumStatLoad(int entrance, final ReturnData<Map<String, Integer>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Map<String, Integer>>(entrance, result) {
            @Override
            public void run(int entrance, ReturnData<Map<String, Integer>> result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onNumStatLoad(entrance, result);
                }

                for (TaskListEvent.ITaskNumStatEvent listener : numStatEvents) {
                    listener.onNumStatLoad(entrance, result);
                }
            }
        });
    }

    /**
     * The undone and all-tasks tag callbacks share taskListByTagEvents, so a tag listener receives
     * both and tells them apart only by which method is called.
     */
    @Override
    public void onTagUndoneTaskListLoad(int entrance, final ReturnData<Map<Category, List<Task>>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Map<Category, List<Task>>>(entrance, result) {
            @Override
            public void run(int entrance, ReturnData<Map<Category, List<Task>>> result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onTagUndoneTaskListLoad(entrance, result);
                }

                for (TaskListEvent.ITaskListByTagEvent listener : taskListByTagEvents) {
                    listener.onTagUndoneTaskListLoad(entrance, result);
                }
            }
        });
    }

    @Override
    public void onTagAllTaskListLoad(int entrance, final ReturnData<Map<Category, List<Task>>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Map<Category, List<Task>>>(entrance, result) {
            @Override
            public void run(int entrance, ReturnData<Map<Category, List<Task>>> result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onTagAllTaskListLoad(entrance, result);
                }

                for (TaskListEvent.ITaskListByTagEvent listener : taskListByTagEvents) {
                    listener.onTagAllTaskListLoad(entrance, result);
                }
            }
        });
    }

    @Override
    public void onContactTaskListLoad(int entrance, final ReturnData<Map<Category, List<Task>>> result) {
        // With the raw EventRunnable, result is a raw ReturnData inside run, so the Map<Category,
        // List<Task>> type is passed on unchecked.
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onContactTaskListLoad(entrance, result);
                }

                for (TaskListEvent.IContactListEvent listener : contactListEvents) {
                    listener.onContactTaskListLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Shares contactListEvents with onContactTaskListLoad, so a contact listener gets both kinds
     * of contact list.
     */
    @Override
    public void onContactCompleteTaskListLoad(int entrance, final ReturnData<Map<Category, List<Task>>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onContactCompleteTaskListLoad(entrance, result);
                }

                for (TaskListEvent.IContactListEvent listener : contactListEvents) {
                    listener.onContactCompleteTaskListLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Sends counts keyed by Long to contactNumStatEvents, which is separate from numStatEvents.
     */
    @Override
    public void onContactNumStatLoad(int entrance, final ReturnData<Map<Long, Integer>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onContactNumStatLoad(entrance, result);
                }

                for (TaskListEvent.IContactNumStatEvent listener : contactNumStatEvents) {
                    listener.onContactNumStatLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Task search and member search share searchEvents, so one ISearchEvent listener receives both
     * kinds of result.
     */
    @Override
    public void onSearchTaskLoad(int entrance, final ReturnData<List<Task>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onSearchTaskLoad(entrance, result);
                }

                for (TaskListEvent.ISearchEvent listener : searchEvents) {
                    listener.onSearchTaskLoad(entrance, result);
                }
            }
        });
    }

    @Override
    public void onSearchMemberLoad(int entrance, final ReturnData<List<Member>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onSearchMemberLoad(entrance, result);
                }

                for (TaskListEvent.ISearchEvent listener : searchEvents) {
                    listener.onSearchMemberLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Sends time-grouped results to the full listeners and then to taskListByTimeEvents.
     */
    @Override
    public void onTimeTaskListLoad(int entrance, final ReturnData<Map<Category, List<Task>>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onTimeTaskListLoad(entrance, result);
                }

                for (TaskListEvent.ITaskListByTimeEvent listener : taskListByTimeEvents) {
                    listener.onTimeTaskListLoad(entrance, result);
                }
            }
        });
    }

    /**
     * Archive loading and onArchiveListClean below share archiveListEvents.
     */
    @Override
    public void onArchiveListLoad(int entrance, final ReturnData<List<TaskAction>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onArchiveListLoad(entrance, result);
                }

                for (TaskListEvent.ITaskArchiveListEvent listener : archiveListEvents) {
                    listener.onArchiveListLoad(entrance, result);
                }
            }
        });
    }

    @Override
    public void onArchiveListClean(int entrance, final ReturnData result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskListEvent.ITaskListEvent listener : taskListEvents) {
                    listener.onArchiveListClean(entrance, result);
                }

                for (TaskListEvent.ITaskArchiveListEvent listener : archiveListEvents) {
                    listener.onArchiveListClean(entrance, result);
                }
            }
        });
    }

    /**
     * Sorts an object into listener lists by the interfaces it implements. A null, or an object
     * that implements none of the interfaces, changes nothing, because every instanceof test is
     * false for it. For example, an object implementing ISearchEvent and IContactListEvent but not
     * ITaskListEvent lands in searchEvents and contactListEvents. It then hears onSearchTaskLoad,
     * onSearchMemberLoad, onContactTaskListLoad and onContactCompleteTaskListLoad, but no other
     * callback.
     */
    public void registerEvent(Object event) {
        if (event instanceof TaskListEvent.ITaskListEvent) {
            // addIfAbsent compares with equals, so registering the same full listener twice keeps
            // one entry, and it is still notified once per event.
            this.taskListEvents.addIfAbsent((TaskListEvent.ITaskListEvent) event);
        } else {
            // These checks are independent ifs rather than else-ifs, so an object that implements
            // several narrow interfaces joins every matching list. The contains test keeps any one
            // list from holding the same object twice.
            if (event instanceof TaskListEvent.IMFTaskListEvent && !mfTaskListEvents.contains(event)) {
                this.mfTaskListEvents.add((TaskListEvent.IMFTaskListEvent) event);
            }

            if (event instanceof TaskListEvent.IMFCompleteListEvent && !mfCompleteListEvents.contains(event)) {
                this.mfCompleteListEvents.add((TaskListEvent.IMFCompleteListEvent) event);
            }

            if (event instanceof TaskListEvent.ISmartMFTaskListEvent && !smfTaskListEvents.contains(event)) {
                this.smfTaskListEvents.add((TaskListEvent.ISmartMFTaskListEvent) event);
            }

            if (event instanceof TaskListEvent.ITaskNumStatEvent && !numStatEvents.contains(event)) {
                this.numStatEvents.add((TaskListEvent.ITaskNumStatEvent) event);
            }

            if (event instanceof TaskListEvent.ITaskListByTagEvent && !taskListByTagEvents.contains(event)) {
                this.taskListByTagEvents.add((TaskListEvent.ITaskListByTagEvent) event);
            }

            if (event instanceof TaskListEvent.IContactListEvent && !contactListEvents.contains(event)) {
                this.contactListEvents.add((TaskListEvent.IContactListEvent) event);
            }

            if (event instanceof TaskListEvent.IContactNumStatEvent && !contactNumStatEvents.contains(event)) {
                this.contactNumStatEvents.add((TaskListEvent.IContactNumStatEvent) event);
            }

            if (event instanceof TaskListEvent.ISearchEvent && !searchEvents.contains(event)) {
                this.searchEvents.add((TaskListEvent.ISearchEvent) event);
            }

            if (event instanceof TaskListEvent.ITaskListByTimeEvent && !taskListByTimeEvents.contains(event)) {
                this.taskListByTimeEvents.add((TaskListEvent.ITaskListByTimeEvent) event);
            }

            if (event instanceof TaskListEvent.ITaskArchiveListEvent && !archiveListEvents.contains(event)) {
                this.archiveListEvents.add((TaskListEvent.ITaskArchiveListEvent) event);
            }
        }
    }

    /**
     * Mirrors registerEvent: a full ITaskListEvent is removed only from taskListEvents, and any
     * other object is removed from each narrow list whose interface it implements. remove drops
     * the first equal entry and does nothing for an absent or null object. A dispatch already
     * looping over a snapshot may still call the removed listener once.
     */
    public void unregisterEvent(Object event) {
        if (event instanceof TaskListEvent.ITaskListEvent) {
            this.taskListEvents.remove(event);
        } else {
            if (event instanceof TaskListEvent.IMFTaskListEvent) {
                this.mfTaskListEvents.remove(event);
            }

            if (event instanceof TaskListEvent.IMFCompleteListEvent) {
                this.mfCompleteListEvents.remove(event);
            }

            if (event instanceof TaskListEvent.ISmartMFTaskListEvent) {
                this.smfTaskListEvents.remove(event);
            }

            if (event instanceof TaskListEvent.ITaskNumStatEvent) {
                this.numStatEvents.remove(event);
            }

            if (event instanceof TaskListEvent.ITaskListByTagEvent) {
                this.taskListByTagEvents.remove(event);
            }

            if (event instanceof TaskListEvent.IContactListEvent) {
                this.contactListEvents.remove(event);
            }

            if (event instanceof TaskListEvent.IContactNumStatEvent) {
                this.contactNumStatEvents.remove(event);
            }

            if (event instanceof TaskListEvent.ISearchEvent) {
                this.searchEvents.remove(event);
            }

            if (event instanceof TaskListEvent.ITaskListByTimeEvent) {
                this.taskListByTimeEvents.remove(event);
            }

            if (event instanceof TaskListEvent.ITaskArchiveListEvent) {
                this.archiveListEvents.remove(event);
            }
        }
    }
}

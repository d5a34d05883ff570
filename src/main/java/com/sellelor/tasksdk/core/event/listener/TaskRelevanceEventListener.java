/*
 * Relays task-relevance results for create, delete, query and info to registered listeners. Each
 * callback posts an EventRunnable through MainThreadUtil.runOnMainThread, and its run notifies the
 * full ITaskRelevanceEvent listeners before those of the one narrow interface for that callback.
 * registerEvent and unregisterEvent route an object into the CopyOnWriteArrayList fields by the
 * interfaces it implements. A list may change while a dispatch iterates its snapshot.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskRelevance;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.event.TaskRelevanceEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class TaskRelevanceEventListener implements TaskRelevanceEvent.ITaskRelevanceEvent {

    /**
     * Holds the full listeners. registerEvent never adds them to the four narrow lists, so they
     * are reached only through this one.
     */
    private CopyOnWriteArrayList<TaskRelevanceEvent.ITaskRelevanceEvent> taskRelevanceEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskRelevanceEvent.ITaskRelevanceCreateEvent> taskRelevanceCreateEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskRelevanceEvent.ITaskRelevanceDeleteEvent> taskRelevanceDeleteEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskRelevanceEvent.ITaskRelevanceQueryEvent> taskRelevanceQueryEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskRelevanceEvent.ITaskRelevanceInfoEvent> taskRelevanceInfoEvents = new CopyOnWriteArrayList<>();

    /**
     * The parameters of run shadow the method's own, so the loops pass on what EventRunnable hands
     * to run. If a full listener throws, the narrow listeners after it are skipped.
     */
    @Override
    public void onTaskRelevanceCreate(int entrance, final ReturnData<TaskRelevance> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<TaskRelevance>(entrance, result) {
            @Override
            public void run(int entrance, ReturnData<TaskRelevance> result) {
                for (TaskRelevanceEvent.ITaskRelevanceEvent listener : taskRelevanceEvents) {
                    listener.onTaskRelevanceCreate(entrance, result);
                }

                for (TaskRelevanceEvent.ITaskRelevanceCreateEvent listener : taskRelevanceCreateEvents) {
                    listener.onTaskRelevanceCreate(entrance, result);
                }
            }
        });
    }

    /**
     * Delete, query and info use the raw EventRunnable, so result reaches listeners as a raw
     * ReturnData whose payload type is not checked.
     */
    @Override
    public void onTaskRelevanceDelete(int entrance, final ReturnData result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskRelevanceEvent.ITaskRelevanceEvent listener : taskRelevanceEvents) {
                    listener.onTaskRelevanceDelete(entrance, result);
                }

                for (TaskRelevanceEvent.ITaskRelevanceDeleteEvent listener : taskRelevanceDeleteEvents) {
                    listener.onTaskRelevanceDelete(entrance, result);
                }
            }
        });
    }

    @Override
    public void onTaskRelevanceQuery(int entrance, final ReturnData result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskRelevanceEvent.ITaskRelevanceEvent listener : taskRelevanceEvents) {
                    listener.onTaskRelevanceQuery(entrance, result);
                }

                for (TaskRelevanceEvent.ITaskRelevanceQueryEvent listener : taskRelevanceQueryEvents) {
                    listener.onTaskRelevanceQuery(entrance, result);
                }
            }
        });
    }

    @Override
    public void onTaskRelevanceInfo(int entrance, final ReturnData<TaskRelevanceInfoEntity> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(entrance, result) {
            @Override
            public void run(int entrance, ReturnData result) {
                for (TaskRelevanceEvent.ITaskRelevanceEvent listener : taskRelevanceEvents) {
                    listener.onTaskRelevanceInfo(entrance, result);
                }

                for (TaskRelevanceEvent.ITaskRelevanceInfoEvent listener : taskRelevanceInfoEvents) {
                    listener.onTaskRelevanceInfo(entrance, result);
                }
            }
        });
    }

    /**
     * Each narrow check is its own if, so an object implementing both ITaskRelevanceCreateEvent
     * and ITaskRelevanceDeleteEvent joins both lists. A null matches no instanceof and changes
     * nothing.
     */
    public void registerEvent(Object event) {
        if (event instanceof TaskRelevanceEvent.ITaskRelevanceEvent) {
            // This is a plain add with no presence check, so registering the same object twice
            // stores it twice, and it is then notified twice per event.
            this.taskRelevanceEvents.add((TaskRelevanceEvent.ITaskRelevanceEvent) event);
        } else {

            // This also appends without checking, so the same repeat rule holds for each narrow
            // list.
            if (event instanceof TaskRelevanceEvent.ITaskRelevanceCreateEvent) {
                this.taskRelevanceCreateEvents.add((TaskRelevanceEvent.ITaskRelevanceCreateEvent) event);
            }

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceDeleteEvent) {
                this.taskRelevanceDeleteEvents.add((TaskRelevanceEvent.ITaskRelevanceDeleteEvent) event);
            }

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceQueryEvent) {
                this.taskRelevanceQueryEvents.add((TaskRelevanceEvent.ITaskRelevanceQueryEvent) event);
            }

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceInfoEvent) {
                this.taskRelevanceInfoEvents.add((TaskRelevanceEvent.ITaskRelevanceInfoEvent) event);
            }

        }
    }

    /**
     * remove drops only the first equal entry, so an object registered twice needs two calls
     * before it stops being notified. Absent or null objects leave the lists as they are.
     */
    public void unregisterEvent(Object event) {
        if (event instanceof TaskRelevanceEvent.ITaskRelevanceEvent) {
            this.taskRelevanceEvents.remove(event);
        } else {

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceCreateEvent) {
                this.taskRelevanceCreateEvents.remove(event);
            }

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceDeleteEvent) {
                this.taskRelevanceDeleteEvents.remove(event);
            }

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceQueryEvent) {
                this.taskRelevanceQueryEvents.remove(event);
            }

            if (event instanceof TaskRelevanceEvent.ITaskRelevanceInfoEvent) {
                this.taskRelevanceInfoEvents.remove(event);
            }
        }

    }
}

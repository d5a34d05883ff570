/*
 * Fans out task result callbacks to registered listeners. The class is itself an ITaskEvent, so a
 * producer calls one of its onXxx methods with a call id and a ReturnData. Each such method wraps
 * delivery in an EventRunnable and hands it to MainThreadUtil.runOnMainThread; inside run it walks
 * first the full-interface listeners and then one narrower per-kind list. registerEvent and
 * unregisterEvent sort listener objects into those lists by the interfaces they implement, and the
 * eleven copy-on-write lists are the only state all methods share.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.TaskEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：数据事件监听器
 */
public class TaskEventListener implements TaskEvent.ITaskEvent {
    /**
     * Listeners that implement the full ITaskEvent; every dispatch method notifies each of them,
     * always before the matching narrow list. CopyOnWriteArrayList iterates over a snapshot, so a
     * listener may register or unregister, even itself, from inside a callback without a
     * ConcurrentModificationException; the change applies from the next dispatch.
     */
    private CopyOnWriteArrayList<TaskEvent.ITaskEvent> taskEvents = new CopyOnWriteArrayList<TaskEvent.ITaskEvent>();
    /**
     * Narrow lists follow, one per single-purpose interface. Some serve more than one callback:
     * the update list also receives undo-complete, the delete list undo-delete, and the archive
     * list undo-archive.
     */
    private CopyOnWriteArrayList<TaskEvent.ITaskCreateEvent> taskCreateEvents = new CopyOnWriteArrayList<TaskEvent.ITaskCreateEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskUpdateEvent> taskUpdateEvents = new CopyOnWriteArrayList<TaskEvent.ITaskUpdateEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskDeleteEvent> taskDeleteEvents = new CopyOnWriteArrayList<TaskEvent.ITaskDeleteEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITagQueryEvent> tagQueryEvents = new CopyOnWriteArrayList<TaskEvent.ITagQueryEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskInfoEvent> taskInfoEvents = new CopyOnWriteArrayList<TaskEvent.ITaskInfoEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskBatchOperateEvent> taskBatchEvents = new CopyOnWriteArrayList<TaskEvent.ITaskBatchOperateEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskCopyOperateEvent> taskCopyEvents = new CopyOnWriteArrayList<TaskEvent.ITaskCopyOperateEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskArchiveEvent> taskArchiveEvents = new CopyOnWriteArrayList<TaskEvent.ITaskArchiveEvent>();
    private CopyOnWriteArrayList<TaskEvent.ITaskMoveEvent> taskMoveEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<TaskEvent.ITaskTagEvent> taskTagEvents = new CopyOnWriteArrayList<>();

    /**
     * Delivered to taskEvents, then to taskCreateEvents; this is the only method that reads
     * taskCreateEvents.
     */
    @Override
    public void onTaskCreate(final int callId, final ReturnData<Task> rs) {
        // Nothing is delivered during this call itself; the loops run only when the EventRunnable
        // is executed, so the lists are read as they stand at that later moment, not at call time.
        MainThreadUtil.runOnMainThread(new EventRunnable<Task>(callId, rs) {
            public void run(int callId, ReturnData<Task> rs) {
                // Full listeners go first, so for a given event a full listener always hears it
                // before any narrow listener does.
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskCreate(callId, rs);
                }
                for (TaskEvent.ITaskCreateEvent evt : taskCreateEvents) {
                    evt.onTaskCreate(callId, rs);
                }
            }
        });
    }

    /**
     * Uses raw ReturnData and a raw EventRunnable, so the payload type is unchecked here and
     * passes through to listeners as is.
     */
    @Override
    public void onTaskDelete(final int callId, final ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            public void run(int callId, ReturnData rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskDelete(callId, rs);
                }
                for (TaskEvent.ITaskDeleteEvent evt : taskDeleteEvents) {
                    evt.onTaskDelete(callId, rs);
                }
            }
        });
    }

    /**
     * Same raw-typed pattern as onTaskDelete; the update list is also used by onTaskUndoComplete
     * below.
     */
    @Override
    public void onTaskUpdate(final int callId, final ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            public void run(int callId, ReturnData rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskUpdate(callId, rs);
                }
                for (TaskEvent.ITaskUpdateEvent evt : taskUpdateEvents) {
                    evt.onTaskUpdate(callId, rs);
                }
            }
        });
    }

    /**
     * Undoing completion has no list of its own and goes to taskUpdateEvents, so each
     * ITaskUpdateEvent receives both onTaskUpdate and onTaskUndoComplete.
     */
    @Override
    public void onTaskUndoComplete(final int callId, final ReturnData<Task> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Task>(callId, rs) {
            public void run(int callId, ReturnData<Task> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskUndoComplete(callId, rs);
                }
                for (TaskEvent.ITaskUpdateEvent evt : taskUpdateEvents) {
                    evt.onTaskUndoComplete(callId, rs);
                }
            }
        });
    }

    /**
     * Raw-typed like onTaskDelete; tag query results go to taskEvents and then tagQueryEvents.
     */
    @Override
    public void onTagQueryResult(final int callId, final ReturnData rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
            public void run(int callId, ReturnData rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTagQueryResult(callId, rs);
                }
                for (TaskEvent.ITagQueryEvent evt : tagQueryEvents) {
                    evt.onTagQueryResult(callId, rs);
                }
            }
        });
    }

    /**
     * Task detail results reach full listeners, then taskInfoEvents.
     */
    @Override
    public void onTaskInfo(final int callId, final ReturnData<Task> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Task>(callId, rs) {
            public void run(int callId, ReturnData<Task> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskInfo(callId, rs);
                }
                for (TaskEvent.ITaskInfoEvent evt : taskInfoEvents) {
                    evt.onTaskInfo(callId, rs);
                }
            }
        });
    }

    /**
     * Undo of a delete shares taskDeleteEvents with onTaskDelete, so delete listeners receive both
     * callbacks.
     */
    @Override
    public void onTaskUndoDelete(final int callId, final ReturnData<Task> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Task>(callId, rs) {
            public void run(int callId, ReturnData<Task> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskUndoDelete(callId, rs);
                }
                for (TaskEvent.ITaskDeleteEvent evt : taskDeleteEvents) {
                    evt.onTaskUndoDelete(callId, rs);
                }
            }
        });
    }

    /**
     * Batch results carry a BatchReturnValue and reach taskEvents, then taskBatchEvents.
     */
    @Override
    public void onTaskBatchOperate(final int callId, final ReturnData<BatchReturnValue> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<BatchReturnValue>(callId, rs) {
            public void run(int callId, ReturnData<BatchReturnValue> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskBatchOperate(callId, rs);
                }
                for (TaskEvent.ITaskBatchOperateEvent evt : taskBatchEvents) {
                    evt.onTaskBatchOperate(callId, rs);
                }
            }
        });
    }

    /**
     * Copy results carry a CopyOperateReturnValue; order is again taskEvents first, then
     * taskCopyEvents.
     */
    @Override
    public void onTaskCopyOperate(final int callId, final ReturnData<CopyOperateReturnValue> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<CopyOperateReturnValue>(callId, rs) {
            public void run(int callId, ReturnData<CopyOperateReturnValue> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskCopyOperate(callId, rs);
                }
                for (TaskEvent.ITaskCopyOperateEvent evt : taskCopyEvents) {
                    evt.onTaskCopyOperate(callId, rs);
                }
            }
        });
    }

    /**
     * Archive results carry a String payload, while undo-archive below carries a Task, though both
     * go to taskArchiveEvents.
     */
    @Override
    public void onTaskArchive(final int callId, final ReturnData<String> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<String>(callId, rs) {
            public void run(int callId, ReturnData<String> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskArchive(callId, rs);
                }
                for (TaskEvent.ITaskArchiveEvent evt : taskArchiveEvents) {
                    evt.onTaskArchive(callId, rs);
                }
            }
        });
    }

    @Override
    public void onTaskUndoArchive(final int callId, final ReturnData<Task> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Task>(callId, rs) {
            public void run(int callId, ReturnData<Task> rs) {
                for (TaskEvent.ITaskEvent evt : taskEvents) {
                    evt.onTaskUndoArchive(callId, rs);
                }
                for (TaskEvent.ITaskArchiveEvent evt : taskArchiveEvents) {
                    evt.onTaskUndoArchive(callId, rs);
                }
            }
        });
    }

    /**
     * Move-delete results reach taskEvents, then taskMoveEvents, which serves only this callback.
     */
    @Override
    public void onTaskMoveDelete(final int callId, final ReturnData<Task> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Task>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Task> rs) {
                for (TaskEvent.ITaskEvent taskEvent : taskEvents) {
                    taskEvent.onTaskMoveDelete(callId, rs);
                }
                for (TaskEvent.ITaskMoveEvent taskMoveEvent : taskMoveEvents) {
                    taskMoveEvent.onTaskMoveDelete(callId, rs);
                }
            }
        });
    }

    /**
     * Tag results carry an Integer payload and go to taskEvents, then taskTagEvents.
     */
    @Override
    public void onTaskTag(final int callId, final ReturnData<Integer> rs) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Integer>(callId, rs) {
            @Override
            public void run(int callId, ReturnData<Integer> rs) {
                for (TaskEvent.ITaskEvent taskEvent : taskEvents) {
                    taskEvent.onTaskTag(callId, rs);
                }
                for (TaskEvent.ITaskTagEvent taskTagEvent : taskTagEvents) {
                    taskTagEvent.onTaskTag(callId, rs);
                }
            }
        });
    }

    /**
     * An object implementing the full ITaskEvent goes only into taskEvents, so it is called once
     * per event even if it also implements narrow interfaces. Otherwise it joins every narrow list
     * whose interface it implements; for example an object implementing both ITaskCreateEvent and
     * ITaskDeleteEvent lands in two lists and hears create, delete and undo-delete. null, or an
     * object matching no interface, fails every instanceof and is ignored.
     */
    public void registerEvent(Object event) {
        // add does not check for duplicates: registering the same object twice makes it receive
        // each event twice, and two unregisterEvent calls are then needed to drop it.
        if (event instanceof TaskEvent.ITaskEvent) {
            taskEvents.add((TaskEvent.ITaskEvent) event);
        } else {
            // These checks are independent ifs, not else-ifs, so one object can be added to
            // several lists.
            if (event instanceof TaskEvent.ITaskCreateEvent) {
                taskCreateEvents.add((TaskEvent.ITaskCreateEvent) event);
            }
            if (event instanceof TaskEvent.ITaskUpdateEvent) {
                taskUpdateEvents.add((TaskEvent.ITaskUpdateEvent) event);
            }
            if (event instanceof TaskEvent.ITaskDeleteEvent) {
                taskDeleteEvents.add((TaskEvent.ITaskDeleteEvent) event);
            }
            if (event instanceof TaskEvent.ITagQueryEvent) {
                tagQueryEvents.add((TaskEvent.ITagQueryEvent) event);
            }
            if (event instanceof TaskEvent.ITaskInfoEvent) {
                taskInfoEvents.add((TaskEvent.ITaskInfoEvent) event);
            }
            if (event instanceof TaskEvent.ITaskBatchOperateEvent) {
                taskBatchEvents.add((TaskEvent.ITaskBatchOperateEvent) event);
            }
            if (event instanceof TaskEvent.ITaskCopyOperateEvent) {
                taskCopyEvents.add((TaskEvent.ITaskCopyOperateEvent) event);
            }
            if (event instanceof TaskEvent.ITaskArchiveEvent) {
                taskArchiveEvents.add((TaskEvent.ITaskArchiveEvent) event);
            }
            if (event instanceof TaskEvent.ITaskMoveEvent) {
                taskMoveEvents.add((TaskEvent.ITaskMoveEvent) event);
            }
            if (event instanceof TaskEvent.ITaskTagEvent) {
                taskTagEvents.add((TaskEvent.ITaskTagEvent) event);
            }
        }
    }

    /**
     * Mirrors registerEvent's branching, so an object is looked for in the same lists it would
     * have been added to. remove matches by equals and drops only the first occurrence; an object
     * never registered, or null, changes nothing.
     */
    public void unregisterEvent(Object event) {
        // A full listener is only looked for in taskEvents, matching where registerEvent placed
        // it.
        if (event instanceof TaskEvent.ITaskEvent) {
            taskEvents.remove(event);
        } else {
            if (event instanceof TaskEvent.ITaskCreateEvent) {
                taskCreateEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskUpdateEvent) {
                taskUpdateEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskDeleteEvent) {
                taskDeleteEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITagQueryEvent) {
                tagQueryEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskInfoEvent) {
                taskInfoEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskBatchOperateEvent) {
                taskBatchEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskCopyOperateEvent) {
                taskCopyEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskArchiveEvent) {
                taskArchiveEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskMoveEvent) {
                taskMoveEvents.remove(event);
            }
            if (event instanceof TaskEvent.ITaskTagEvent) {
                taskTagEvents.remove(event);
            }
        }
    }
}

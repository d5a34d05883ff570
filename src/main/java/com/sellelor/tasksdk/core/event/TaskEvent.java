/*
 * Callback interfaces for task results. They cover create, update and undo-complete, delete and
 * undo-delete, archive and undo-archive, batch and copy operations, info, move, tagging and tag
 * queries. ITaskEvent merges all ten, so one listener can receive every result.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;

import java.util.List;

/**
 * 目标相关事件回调
 *
 */
public class TaskEvent {

    public interface ITaskEvent extends ITaskCreateEvent,ITaskUpdateEvent,ITaskDeleteEvent,ITagQueryEvent,ITaskInfoEvent,ITaskBatchOperateEvent,ITaskCopyOperateEvent,ITaskArchiveEvent,ITaskMoveEvent,ITaskTagEvent{
    }

    public interface ITaskCreateEvent {
        void onTaskCreate(int requestId, ReturnData<Task> returnData);
    }

    public interface ITaskUpdateEvent {
        /**
         * Update delivers an UpdateReturnValue, but undo-complete delivers the whole Task.
         */
        void onTaskUpdate(int requestId, ReturnData<UpdateReturnValue> returnData);
        void onTaskUndoComplete(int requestId, ReturnData<Task> returnData);
    }

    /**
     * Delete and archive deliver only a String, while their undo callbacks deliver the Task. The
     * undo payload is therefore the only one here carrying the object.
     */
    public interface ITaskDeleteEvent {
        void onTaskDelete(int requestId, ReturnData<String> returnData);
        void onTaskUndoDelete(int requestId, ReturnData<Task> returnData);
    }

    public interface ITaskArchiveEvent {
        void onTaskArchive(int requestId, ReturnData<String> returnData);
        void onTaskUndoArchive(int requestId, ReturnData<Task> returnData);
    }

    public interface ITaskBatchOperateEvent {
        /**
         * Batch results come back as a BatchReturnValue, and copies below as a
         * CopyOperateReturnValue.
         */
        void onTaskBatchOperate(int requestId, ReturnData<BatchReturnValue> returnData);
    }

    public interface ITaskCopyOperateEvent {
        void onTaskCopyOperate(int requestId, ReturnData<CopyOperateReturnValue> returnData);
    }

    public interface ITaskInfoEvent {
        void onTaskInfo(int requestId, ReturnData<Task> returnData);
    }

    public interface ITaskMoveEvent {
        /**
         * The move result arrives through onTaskMoveDelete with the Task.
         */
        void onTaskMoveDelete(int requestId, ReturnData<Task> returnData);
    }

    public interface ITaskTagEvent {
        void onTaskTag(int requestId, ReturnData<Integer> returnData);
    }

    public interface ITagQueryEvent {
        /**
         * public is implicit on interface methods, so this declares the same thing as the other
         * callbacks.
         */
        public void onTagQueryResult(int requestId, ReturnData<List<Tag>> returnData);
    }
}

/*
 * Callback interfaces for sub-task create, update, UpdatePro, delete, query, complete and
 * undo-complete results; ISubTaskEvent joins all seven.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;

import java.util.List;

/**
 * 子目标相关事件回调
 *
 */
public class SubTaskEvent {

    public interface ISubTaskEvent extends ISubTaskCreateEvent,ISubTaskUpdateEvent,ISubTaskUpdateProEvent,ISubTaskDeleteEvent,ISubTaskQueryEvent, ISubTaskCompleteEvent, ISubTaskUndoCompleteEvent {
    }

    public interface ISubTaskCreateEvent {
        void onSubTaskCreate(int requestId, ReturnData<SubTask> returnData);
    }

    public interface ISubTaskUpdateEvent {
        /**
         * Update, complete and UpdatePro all deliver an UpdateReturnValue, so listeners tell them
         * apart only by which callback fires.
         */
        void onSubTaskUpdate(int requestId, ReturnData<UpdateReturnValue> returnData);
    }

    public interface ISubTaskCompleteEvent {
        void onSubTaskComplete(int requestId, ReturnData<UpdateReturnValue> returnData);
    }

    public interface ISubTaskUndoCompleteEvent {
        /**
         * Undo-complete delivers a String, like delete, rather than the SubTask.
         */
        void onSubTaskUndoComplete(int requestId, ReturnData<String> returnData);
    }

    public interface ISubTaskUpdateProEvent {
        void onSubTaskUpdatePro(int requestId, ReturnData<UpdateReturnValue> returnData);
    }

    public interface ISubTaskDeleteEvent {
        void onSubTaskDelete(int requestId, ReturnData<String> returnData);
    }

    public interface ISubTaskQueryEvent {
        void onSubTaskQuery(int requestId, ReturnData<List<SubTask>> listReturnData);
    }

}

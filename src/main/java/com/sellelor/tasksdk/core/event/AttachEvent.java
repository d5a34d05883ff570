/*
 * Callback interfaces for attachment results, each given the request id and a ReturnData.
 * IAttachEvent joins all five, so one listener receives create, update, delete, query and
 * undo-delete results.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Attach;

import java.util.List;

/**
 * 附件事件
 *
 */
public class AttachEvent {

    public interface IAttachEvent extends IAttachCreateEvent,IAttachUpdateEvent,IAttachDeleteEvent,IAttachQueryEvent,IAttachUndoDeleteEvent{}

    public interface IAttachCreateEvent {
        void onAttachCreate(int requestId, ReturnData<Attach> returnData);
    }

    public interface IAttachUpdateEvent {
        void onAttachUpdate(int requestId, ReturnData<Attach> returnData);
    }

    public interface IAttachDeleteEvent {
        /**
         * Delete delivers a String payload, while create, update and undo-delete deliver the
         * Attach itself.
         */
        void onAttachDelete(int requestId, ReturnData<String> returnData);
    }

    public interface IAttachQueryEvent{
        void onAttachQuery(int requestId, ReturnData<List<Attach>> listReturnData);
    }

    public interface IAttachUndoDeleteEvent {
        void onAttachUndoDelete(int requestId, ReturnData<Attach> returnData);
    }
}

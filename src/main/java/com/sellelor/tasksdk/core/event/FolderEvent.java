/*
 * Callback interfaces for folder results, each keyed by request id and wrapped in ReturnData;
 * IFolderEvent merges all five.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;

import java.util.List;

public class FolderEvent {

    public interface IFolderEvent extends IFolderCreateEvent,IFolderUpdateEvent,IFolderDeleteEvent,IFolderQueryEvent, ISingleFolderQueryEvent{}

    public interface IFolderCreateEvent {
        /**
         * Create delivers an untyped Object payload, so a listener must cast it before use.
         */
        void onFolderCreate(int requestId, ReturnData<Object> returnData);
    }

    /**
     * Name and order changes share one interface, so an implementer must handle both. Both carry
     * an UpdateReturnValue, and only the method that fires tells them apart.
     */
    public interface IFolderUpdateEvent {
        void onFolderNameUpdate(int requestId, ReturnData<UpdateReturnValue> returnData);
        void onFolderOrderUpdate(int requestId, ReturnData<UpdateReturnValue> returnData);
    }

    public interface IFolderDeleteEvent {
        void onFolderDelete(int requestId, ReturnData<String> returnData);
    }

    public interface IFolderQueryEvent {
        void onFolderQuery(int requestId, ReturnData<List<Folder>> listReturnData);
    }

    public interface ISingleFolderQueryEvent {
        void onSingleFolderQuery(int requestId, ReturnData<Folder> returnData);
    }
}

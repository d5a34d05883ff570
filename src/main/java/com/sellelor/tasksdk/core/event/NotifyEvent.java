/*
 * Callback interfaces for notification results. They cover create and send, push, comment
 * undo-delete, delete, queries, unread counts from remote and local sources, session status,
 * reading, at-message lists, revocation, and state or content updates. INotifyEvent combines all
 * fourteen, so one listener can receive every result. Payloads range from a single Notify to maps
 * keyed by String.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.api.SessionStatus;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.TaskNotify;

import java.util.List;
import java.util.Map;

/**
 * 通知相关回调
 *
 */
public class NotifyEvent {

    public interface INotifyEvent extends INotifySendEvent, INotifyPushEvent, ICommentUndoDeleteEvent,
            INotifyDeleteEvent, INotifyQueryEvent, ITaskNotifyQueryListEvent,
            IUnreadCountQueryEvent,IUnreadCountQueryLocalEvent,ISessionStatusQueryEvent, ITaskNotifyReadEvent,
            INotifyUnreadEvent, INotifyAtMsgEvent,INotifyRevocationEvent ,INotifyUpdateEvent{
    }


    public interface INotifySendEvent {
        /**
         * Create and send are separate callbacks on one interface, and both carry the Notify.
         */
        void onNotifyCreate(int requestId, ReturnData<Notify> returnData);
        void onNotifySend(int requestId, ReturnData<Notify> returnData);
    }

    public interface INotifyPushEvent {
        void onNotifyPush(int requestId, ReturnData<Notify> returnData);
    }

    public interface ICommentUndoDeleteEvent {
        void onCommentUndoDelete(int requestId, ReturnData<Notify> returnData);
    }

    public interface INotifyDeleteEvent {
        void onNotifyDelete(int requestId, ReturnData<String> returnData);
    }

    public interface INotifyQueryEvent {
        void onNotifyQuery(int requestId, ReturnData<List<Notify>> returnData);
    }

    public interface ITaskNotifyQueryListEvent {
        void onTaskNotifyQueryList(int requestId, ReturnData<List<TaskNotify>> returnData);
    }

    public interface IUnreadCountQueryEvent {
        /**
         * Counts arrive as a map from String to Integer; the local variant below delivers the same
         * shape.
         */
        void onUnreadCountsQuery(int requestId, ReturnData<Map<String,Integer>> returnData);
    }

    public interface IUnreadCountQueryLocalEvent {
        void onUnreadCountsQueryLocal(int requestId, ReturnData<Map<String, Integer>> returnData);
    }

    public interface ISessionStatusQueryEvent {
        void onSessionStatusQuery(int requestId, ReturnData<List<SessionStatus>> returnData);
    }

    public interface ITaskNotifyReadEvent {
        /**
         * Reading delivers a String, and the same interface also carries the task unread-count
         * map.
         */
        void onTaskNotifyRead(int requestId, ReturnData<String> returnData);

        void onTaskUnreadCountQuery(int requestId, ReturnData<Map<String,Integer>> returnData);
    }

    public interface INotifyUnreadEvent {
        /**
         * The count query gives String-to-Integer counts, and the list query gives
         * String-to-Member-list entries.
         */
        void onUnreadUserCountQuery(int requestId, ReturnData<Map<String,Integer>> returnData);

        void onUnreadUserListQuery(int requestId, ReturnData<Map<String,List<Member>>> returnData);
    }

    public interface INotifyAtMsgEvent {
        void onAtMsgListQuery(int requestId, ReturnData<List<AtMsg>> returnData);

        /**
         * Deleting at-messages delivers a long array, not AtMsg objects.
         */
        void onAtMsgDel(int requestId, ReturnData<long[]> returnData);
    }

    public interface INotifyRevocationEvent {
        void onNotifyRevocation(int requestId, ReturnData<String> returnData);
    }

    public interface INotifyUpdateEvent {
        /**
         * Both update callbacks name their int errCode, unlike the requestId used elsewhere in
         * this file.
         */
        void onNotifyStateUpdate(int errCode, ReturnData<Notify> returnData);

        void onNotifyContentUpdate(int errCode, ReturnData<Notify> returnData);
    }
}

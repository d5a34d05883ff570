/*
 * Callback interfaces for sync down, sync up, sync start and sync messages; ISyncEvent joins the
 * four.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;

/**
 * 同步相关事件回调
 *
 */
public class SyncEvent {

    public interface ISyncEvent extends ISyncDownEvent,ISyncUpEvent,ISyncStartEvent,ISyncMsgEvent{}

    public interface ISyncDownEvent{
        void onSyncDown(int requestId,ReturnData<Integer> returnData);

    }

    public interface ISyncUpEvent{
        /**
         * Up and message callbacks take a raw ReturnData, so the payload type is unchecked, while
         * down delivers an Integer.
         */
        void onSyncUp(int requestId,ReturnData returnData);
    }

    public interface ISyncStartEvent{
        /**
         * Start passes a plain boolean rather than a ReturnData.
         */
        void onSyncStart(int requestId,boolean isStart);
    }

    public interface ISyncMsgEvent{
        void onSyncMsg(int requestId, ReturnData returnData);
    }
}

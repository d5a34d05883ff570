package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;

import java.util.List;

/**
 * 任务关注人事件
 *
 */
public class AttentionEvent {

    public interface IAttentionEvent extends IAttentionQueryEvent, IAttentionUpdateEvent {}

    public interface IAttentionQueryEvent {
        void onAttenMemQueryEvent(int callId, ReturnData<List<Member>> result);
    }

    public interface IAttentionUpdateEvent {
        void onAttenMemUpdateEvent(int callId, ReturnData result);
    }
}

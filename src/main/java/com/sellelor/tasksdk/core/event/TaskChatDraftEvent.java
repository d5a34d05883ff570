package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskChatDraft;

/**
 * 任务聊天草稿事件
 *
 */
public class TaskChatDraftEvent {

    public interface IDraftEvent extends IDraftLoadEvent, IDraftSaveEvent {}

    public interface IDraftLoadEvent {
        void onDraftLoadEvent(int callId, ReturnData<TaskChatDraft> result);
    }

    public interface IDraftSaveEvent {
        void onDraftSaveEvent(int callId, ReturnData result);
    }
}

package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.TaskChatDraft;

/**
 * 任务聊天草稿服务
 */
public interface ITaskChatDraftService {

    int loadDraft(String taskUid);

    int saveDraft(TaskChatDraft draft);
}

package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.Task;

/**
 * 任务服务
 */
public interface ITaskService {

    int getTaskInfo(String taskUid);

    int createTask(Task task);

    int createTaskWithSource(Task task, long sourceId, long sourceType);

    int createTaskWithSourceTask(Task task, String sourceTaskUid);

    int deleteTask(String taskId);

    int queryTagList(String keyword, int page, int pageCount);

    int undoDeleteTask(String taskId);

    int updateTaskName(String taskId, String taskName);

    int batchTagTask(String[] uidArray, String tagName);

    int updateExecutor(String taskId, long executorId);

    int updateDeadline(String taskId, long deadlineTime);

    int updateTaskDesc(String taskId, String taskDesc);

    int moveToMf(String taskId, String mfUid);

    int updateStar(String taskId, boolean isStar);

    int completeTask(String taskId);

    int undoCompleteTask(String taskId);

    int updateOrderNum(String taskId, long orderNum);

    int batchCompleteTask(String[] uidArray);

    int batchArchiveTask(String[] uidArray);

    int batchMoveToMf(String[] uidArray, String mfUid);

    int batchCopyToMf(String[] uidArray, String mfUid, boolean isIncludeMember, boolean isRelevance);

    int subtaskCopyToMf(String[] uidArray, String mfUid, boolean isIncludeMember, boolean isRelevance);

    int archiveTask(String taskId);

    int undoArchiveTask(String taskId);
}

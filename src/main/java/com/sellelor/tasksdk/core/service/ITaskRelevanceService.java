package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.TaskRelevance;

/**
 * 任务关联服务
 */
public interface ITaskRelevanceService {

    int createTaskRelevance(TaskRelevance taskRelevance);

    int deleteTaskRelevance(String taskUid);

    int queryTaskRelevance(String taskUid);

    int getTaskRelevanceInfo(String taskUid);

    int getSubtaskRelevanceInfo(String subtaskUid);
}

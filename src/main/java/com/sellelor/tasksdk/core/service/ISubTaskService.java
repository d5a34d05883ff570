package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.SubTask;

/**
 * 子任务服务
 */
public interface ISubTaskService {

    int querySubTaskList(String taskUid);

    int createSubTask(SubTask subTask);

    int deleteSubTask(String subtaskUid);

    int updateSubTask(SubTask subTask);

    int updateSubTaskName(String uid, String name);

    int updateSubTaskExecutor(String uid, long executorId);

    int updateSubTaskDeadline(String uid, long deadline);

    int completeSubTask(String uid);

    int undoCompleteSubTask(String uid);
}

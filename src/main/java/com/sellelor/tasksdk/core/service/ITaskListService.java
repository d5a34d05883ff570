package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.SmartFilterRule;

/**
 * 任务列表服务
 */
public interface ITaskListService {

    int queryTaskListByMfId(String mfId, long startTime, long endTime, int count);

    int queryCompleteTaskList(String mfId, long startTime, long endTime, int count);

    int queryTaskListBySmartMf(SmartFilterRule filterRule, long startOrder, long endOrder, int pageCount);

    int queryUndoneTaskListByTag(String tagName);

    int queryAllTaskListByTag(String tagName, int count, String lastTaskUid);

    int searchTask(String keyword, int page, int count, boolean isComplete);

    int searchMember(String keyword, int page, int count);

    int queryTaskListByTime(long startTime, long endTime, int count, long mfId, int completeFlag, String lastTaskUid);

    int queryNumStat();

    int queryContacterTaskList(long contacterId, long startTime, long endTime, int count, long lastTaskId);

    int queryContacterCompleteList(long contacterId, long startTime, long endTime, int count, String lastTaskId);

    int queryContactNumStat();

    int queryArchiveTaskList(String mfId, long startTime, long endTime, int count);

    int cleanArchiveTaskList(String mfId);
}

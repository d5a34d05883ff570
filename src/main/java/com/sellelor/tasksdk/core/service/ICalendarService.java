package com.sellelor.tasksdk.core.service;

/**
 * 任务日程服务
 */
public interface ICalendarService {

    int queryEventList(String taskUid, long startTime, long endTime, int count, long nextEventId, boolean orderByEventId, boolean assignFilter, long linkId, boolean queryTotalCount);
}

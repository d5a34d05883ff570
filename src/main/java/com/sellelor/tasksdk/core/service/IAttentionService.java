package com.sellelor.tasksdk.core.service;

/**
 * 任务关注人服务
 */
public interface IAttentionService {

    int updateAttenMembers(String taskUid, long[] attenMemIds);

    int queryAttenMembers(String taskUid, int start, int pageSize);
}

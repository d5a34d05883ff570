package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.content.IContent;

/**
 * 消息服务
 */
public interface INotifyService {

    int createNotify(String taskId, IContent content);

    int createNotify(String taskId, IContent content, String localUid);

    int updateContentUrl(String uid, String contentUrl, Object... args);

    int updateMsgState(String uid, byte state);

    int deleteMessage(String uid);

    int undoDeleteComment(String uid);

    int queryMsgListByTaskId(String taskId, long startTime, long endTime, int pageSize, boolean ascOrder);

    int queryUnreadCountByTaskId(String taskId);

    int queryTaskMsgList(long userSeq, long beginSeq, long endSeq, int limit);

    int queryUnreadCount(long[] targetSeqs, int targetType);

    int queryUnreadCount(String[] targetUids, int targetType);

    int queryUnreadSessions(long[] targetSeqs, int targetType);

    int changeNotifyUnread(String taskUid);

    int queryUnreadUserCount(String taskUid, long[] lastSeqArray);

    int queryUnreadUserList(String taskUid, long[] memberSeqArray);

    int queryAtMsgList(String taskUid, int page, int size);

    int deleteAtMsg(String taskUid, long[] seqArray);

    int revocationMsg(String taskUid, String uid);
}

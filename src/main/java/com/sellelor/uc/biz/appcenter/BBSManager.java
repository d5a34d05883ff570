/*
 * Exposes forum board, message, comment and task operations through one shared instance, and
 * forwards each call to UCAppcenterClient. Most methods return the client's ReturnMessage
 * unchanged. The comment methods check their arguments first and return an error ReturnMessage
 * without sending a request: code 101 for a null comment, 102 for a non-positive id or page count.
 * getTotalUnreadCount also writes the fetched total into the session DAO, so the forum chat
 * session's new-message count follows the server.
 */
package com.sellelor.uc.biz.appcenter;

import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.rest.appcenter.UCAppcenterClient;

import org.json.JSONArray;

public class BBSManager
{
    
    private static final String TAG = "BBSManager";
    
    private BBSManager()
    {
    }
    
    /**
     * Holder idiom: the instance is built the first time getInstance touches this nested class.
     * JVM class initialization runs that construction once, even when several threads call
     * getInstance together.
     */
    private static class InstanceHolder
    {
        private static BBSManager instance = new BBSManager();
    }
    
    public static BBSManager getInstance()
    {
        return InstanceHolder.instance;
    }
    
    /**
     * Passes the time range and page size straight to the client. Unlike the comment methods
     * below, nothing is validated here.
     */
    public ReturnMessage getBBSBoardMsgList(long startTime, long endTime, int pageCount)
    {
        return UCAppcenterClient.getInstance().requestBBSBoardMsgList(startTime, endTime, pageCount);
    }
    
    /**
     * 拉取论坛列表
     * @param boardId 指定拉取boardId的公告
     * @param startId 起始msgId
     * @param endId 结束msgId
     * @param pageCount 每页显示的公告数量
     */
    public ReturnMessage getBBSMsgList(int boardId, long startId, long endId, int pageCount)
    {
        return UCAppcenterClient.getInstance().requestBBSList(boardId, startId, endId, pageCount);
    }
    
    public ReturnMessage getTotalUnreadCount()
    {
        ReturnMessage rm = UCAppcenterClient.getInstance().requestBBSTotalUnreadCount();
        // The body is cast to BBSLastMsgInfo only on success. On failure the session's stored
        // new-message count keeps its previous value, and the failed message is still returned to
        // the caller.
        if (rm.isSuccessFul()) {
            BBSLastMsgInfo lastInfo = (BBSLastMsgInfo) rm.body;
            AppFactory.getSessionInfoDAO().updateNewMsgNum(BBSUtil.getBBSChatSessionID(), lastInfo.totalUnreadCount);
        }
        return rm;
    }
    
    public ReturnMessage getBoardUnreadCount(int[] boardIdArray)
    {
        return UCAppcenterClient.getInstance().requestBBSUnreadCount(boardIdArray);
    }
    
    public ReturnMessage getBoardInfo(int boardId)
    {
        return UCAppcenterClient.getInstance().requestBBSBoardInfo(boardId);
    }
    
    public ReturnMessage batchAckRead(int boardId)
    {
        return UCAppcenterClient.getInstance().requestBBSBatchAckRead(boardId);
    }
    
    public ReturnMessage sendComment(BBSComment bbsComment)
    {
        // A null comment gets code 101 and never reaches the client.
        if (bbsComment == null) {
            LogUtil.e(TAG, "sendComment->Invalid param of comment null");
            return new ReturnMessage(101);
        }
        return UCAppcenterClient.getInstance().requestBBSCmtCreate(bbsComment);
    }
    
    public ReturnMessage getCommentList(long bbsId, long startId, long endId, int pageCount)
    {
        // Only bbsId and pageCount are checked. For example, bbsId 0 or pageCount 0 returns code
        // 102 with no request, while startId and endId pass through as given.
        if (bbsId <= 0 || pageCount <= 0) {
            LogUtil.e(TAG, "getCommentList->Invalid param of bbsId: %d, pageCount: %d", bbsId, pageCount);
            return new ReturnMessage(102);
        }
        
        return UCAppcenterClient.getInstance().requestBBSCmtList(bbsId, startId, endId, pageCount);
    }
    
    public ReturnMessage deleteComment(long commentId)
    {
        // A commentId of zero or below returns code 102 before any request.
        if (commentId <= 0) {
            LogUtil.e(TAG, "deleteComment->Invalid param of commentId: %d", commentId);
            return new ReturnMessage(102);
        }
        return UCAppcenterClient.getInstance().requestBBSCmtDelete(commentId);
    }
    
    public ReturnMessage getCommentCountByBBSId(long bbsId)
    {
        if (bbsId <= 0) {
            LogUtil.e(TAG, "getCommentCountByBBSId->Invalid param of bbsId: %d", bbsId);
            return new ReturnMessage(102);
        }
        
        return UCAppcenterClient.getInstance().requestBBSCmtCount(bbsId);
    }
    
    public ReturnMessage getCommentInfo(long commentId)
    {
        if (commentId <= 0) {
            LogUtil.e(TAG, "getCommentInfo->Invalid param of commentId: %d", commentId);
            return new ReturnMessage(102);
        }
        return UCAppcenterClient.getInstance().requestBBSCmtInfo(commentId);
    }
    
    /**
     * Every id and the JSON array go to the client as given; no argument is checked here.
     */
    public ReturnMessage saveBBSSubTask(long commitId, long userId, long bbsId, long subTaskBBSId, JSONArray jsonArray)
    {
        return UCAppcenterClient.getInstance().requestBBSSubTaskSave(commitId, userId, bbsId, subTaskBBSId, jsonArray);
    }
    
    public ReturnMessage getTaskTodoCount(long taskBoardId)
    {
        return UCAppcenterClient.getInstance().requestTaskTodoCount(taskBoardId);
    }
    
    public ReturnMessage deleteBBSMsg(int bbsId, boolean isAll)
    {
        return UCAppcenterClient.getInstance().requestBBSMsgDelete(bbsId, isAll);
    }
    
    public ReturnMessage getDiscussTotalCount(int paramId)
    {
        return UCAppcenterClient.getInstance().requestDiscussTotalCount(paramId);
    }
}

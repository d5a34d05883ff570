package com.sellelor.uc.rest.appcenter;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.appcenter.BBSComment;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.UCConnection;
import com.sellelor.uc.rest.UCRequest;

import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCAppcenterClient extends UCClient {
    private static final String TAG = "UCAppcenterClient";
    private UCConnection httpMgr = UCConnection.getInstance();
    private AppRequestPacker reqPacker = new AppRequestPacker();
    private AppResponseParser respParser = new AppResponseParser();

    private static class InstanceHolder {
        private static UCAppcenterClient instance = new UCAppcenterClient();
    }

    private UCAppcenterClient() {
    }

    public static UCAppcenterClient getInstance() {
        return InstanceHolder.instance;
    }

    public ReturnMessage requestBBSBoardMsgList(long startTime, long endTime, int pageCount) {
        List<NameValuePair> paramList = reqPacker.packBBSBoardMsgListParams(startTime, endTime, pageCount);

        // set cgi url
        String url = Constants.getBBSUrl("/board/new_lists.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSBoardMsgListResp(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSBoardMsgList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSBoardMsgList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSBoardMsgList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    @Deprecated
    public ReturnMessage requestBBSMsgList(int boardId, long startId, long endId, int pageCount) {
        List<NameValuePair> paramList = reqPacker.packBBSMsgListParams(boardId, startId, endId, pageCount);

        // set cgi url
        String url = Constants.getBBSUrl("/bbs/list_by_reader.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSMsgListResp(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSMsgList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSMsgList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSMsgList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSList(int boardId, long since_id, long max_id, int pageCount) {
        List<NameValuePair> paramList = reqPacker.packBBSMsgListParams(boardId, since_id, max_id, pageCount);

        // set cgi url
        String url = Constants.getBBSUrl("/feed/home.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSMsgList(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestFeedList(int boardId, String feed_type, long since_id, long max_id, int pageCount) {
        return requestFeedList(boardId, 0, feed_type, since_id, max_id, pageCount);
    }

    public ReturnMessage requestFeedList(int boardId, int groupId, String feed_type, long since_id, long max_id, int pageCount) {
        return requestFeedList(boardId, groupId, feed_type, null, since_id, max_id, pageCount);
    }

    public ReturnMessage requestFeedList(int boardId, int groupId, String feed_type, String keyword, long since_id, long max_id, int pageCount) {
        List<NameValuePair> paramList = reqPacker.packFeedListParams(boardId, groupId, feed_type, keyword, since_id, max_id, pageCount);

        // set cgi url
        String url = Constants.getBBSUrl("/feed/lists.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSMsgList(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestSearchFeedList(int boardId, int groupId, String feed_type, String keyword, int start, int pageCount) {
        List<NameValuePair> paramList = reqPacker.packFeedSearchParams(boardId, groupId, feed_type, keyword, start, pageCount);

        // set cgi url
        String url = Constants.getBBSUrl("/feed/lists.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSMsgList(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestFeed(int boardId, int groupId, String feed_type, int feed_id) {
        List<NameValuePair> paramList = reqPacker.packFeedParams(boardId, groupId, feed_type, feed_id);

        // set cgi url
        String url = Constants.getBBSUrl("/feed/lists.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSMsgList(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSTotalUnreadCount() {
        List<NameValuePair> paramList = reqPacker.packTotalBBSUnreadCountParams();

        // set cgi url
        String url = Constants.getBBSUrl("/stat/total_unread.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSTotalUnreadCount(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSUnreadCount->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSUnreadCount->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSUnreadCount->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSBoardInfo(int boardId) {
        List<NameValuePair> paramList = reqPacker.packBBSBoardInfoParams(boardId);

        // set cgi url
        String url = Constants.getBBSUrl("/stat/total_unread.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseSingleBBSBoardInfo(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSBoardInfo->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSBoardInfo->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSBoardInfo->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSUnreadCount(int[] boardIds) {
        JSONObject paramList = reqPacker.packBBSUnreadCountParams(boardIds);

        // set cgi url
        String url = Constants.getBBSUrl("/stat/board_unread.json");

        UCRequest request = new UCBBSRequest(url, paramList, "POST");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSBoardUnreadCount(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSUnreadCount->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSUnreadCount->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSUnreadCount->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSBatchAckRead(int boardId) {
        List<NameValuePair> paramList = reqPacker.packBBSBoardInfoParams(boardId);

        // set cgi url
        String url = Constants.getBBSUrl("/bbs/ackread_batch.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (!rm.isSuccessFul()) {
                LogUtil.e(TAG, "requestBBSBoardInfo->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSBoardInfo->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSBoardInfo->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSCmtCreate(BBSComment comment) {
        JSONObject paramList = reqPacker.packBBSCommentCreateParams(comment);

        // set cgi url
        String url = Constants.getBBSUrl("/comment/create.json");

        UCRequest request = new UCBBSRequest(url, paramList, "POST");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSCommentCreateResp(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSCmtCreate->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSCmtCreate->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSCmtCreate->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSCmtCount(long bbsId) {
        List<NameValuePair> paramList = reqPacker.packBBSCommentCountParams(bbsId);

        // set cgi url
        String url = Constants.getBBSUrl("/stat/bbs_comment_count.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = jsonObj.getInt("data");
            } else {
                LogUtil.e(TAG, "requestBBSCmtCount->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSCmtCount->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSCmtCount->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSCmtDelete(long commentId) {
        List<NameValuePair> paramList = reqPacker.packBBSCommentDeleteParams(commentId);

        // set cgi url
        String url = Constants.getBBSUrl("/comment/destroy.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSCommentDeleteResp(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSCmtDelete->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSCmtDelete->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSCmtDelete->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSCmtList(long bbsId, long startId, long endId, int pageCount) {
        List<NameValuePair> paramList = reqPacker.packBBSCommentListParams(bbsId, startId, endId, pageCount);

        // set cgi url
        String url = Constants.getBBSUrl("/comment/lists.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSCommentListResp(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSCmtList->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSCmtList->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSCmtList->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSCmtInfo(long commentId) {
        List<NameValuePair> paramList = reqPacker.packBBSCommentInfoParams(commentId);

        // set cgi url
        String url = Constants.getBBSUrl("/comment/info.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseBBSCommentInfoResp(jsonObj);
            } else {
                LogUtil.e(TAG, "requestBBSCmtInfo->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSCmtInfo->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSCmtInfo->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSSubTaskSave(long taskId, long subTaskId, long replyId, long subTaskReplyId, JSONArray array) {
        JSONObject jsonObject = reqPacker.packBBSSubTaskSaveParams(taskId, subTaskId, replyId, subTaskReplyId, array);

        // set cgi url
        String url = Constants.getBBSUrl("/bbstask/reply_save.json");

        UCRequest request = new UCBBSRequest(url, jsonObject, "POST");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = jsonObj.getJSONObject("data");
            } else {
                LogUtil.e(TAG, "requestBBSSubTaskSave->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSSubTaskSave->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSSubTaskSave->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestTaskTodoCount(long boardId) {
        List<NameValuePair> paramList = reqPacker.packBBSTaskTodoCountParams(boardId);

        // set cgi url
        String url = Constants.getBBSUrl("/stat/task_todo_count.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = jsonObj.optInt("data");
            } else {
                LogUtil.e(TAG, "requestTaskTodoCount->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestTaskTodoCount->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestTaskTodoCount->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestBBSMsgDelete(int bbsId, boolean isPreview) {
        List<NameValuePair> paramList = reqPacker.packBBSMsgDeleteParams(bbsId, isPreview);

        // set cgi url
        String url = Constants.getBBSUrl("/bbs/destroy.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = bbsId;
            } else {
                LogUtil.e(TAG, "requestBBSMsgDelete->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestBBSMsgDelete->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestBBSMsgDelete->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

    public ReturnMessage requestDiscussTotalCount(long groupId) {
        List<NameValuePair> paramList = reqPacker.packBBSDiscussTotalCountParams(groupId);

        // set cgi url
        String url = Constants.getBBSUrl("/stat/discuss_unhandled.json");

        UCRequest request = new UCBBSRequest(url, paramList, "GET");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();
        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = jsonObj.optJSONObject("data");
            } else {
                LogUtil.e(TAG, "requestTaskTodoCount->unknown errorCode = %d", rm.errorCode);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "requestTaskTodoCount->json exception, message: %s", e.getMessage());
            rm.errorCode = 174;
        } catch (Exception e) {
            LogUtil.e(TAG, "requestTaskTodoCount->unknown exception, message: %s", e.getMessage());
            rm.errorCode = 173;
        }

        return rm;
    }

}

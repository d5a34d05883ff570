/*
 * Builds the parameter sets for board, message, feed, comment and task requests, one method per
 * request, each returning a new list of name/value pairs or a new JSONObject. Numbers are written
 * as decimal strings in the pairs. Most paging methods leave out a bound or count that is zero or
 * negative, so only the limits the caller set are sent. The feed methods always send their count
 * and feed_type. The class keeps no state, so its methods can be called in any order.
 */
package com.sellelor.uc.rest.appcenter;

import android.text.TextUtils;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.biz.appcenter.BBSComment;

import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRequestPacker
{
    private static final String TAG = "AppRequestPacker";

    /**
     * Pages by creation time: for example (0, 1500, 20) yields max_created_at=1500, end_time=1500
     * and count=20, with no since_created_at because 0 is not above zero.
     */
    public List<NameValuePair> packBBSBoardMsgListParams(long lastPullTime, long nextPullTime, int pulCount)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(10);

        if (lastPullTime > 0)
        {
            NameValuePair sinceIdNVP = new NameValuePair("since_created_at", String.valueOf(lastPullTime));
            params.add(sinceIdNVP);
        }

        if (nextPullTime > 0)
        {
            NameValuePair maxIdNVP = new NameValuePair("max_created_at", String.valueOf(nextPullTime));
            params.add(maxIdNVP);
            // 同时以end_time传入结束时间
            NameValuePair endTimeNVP = new NameValuePair("end_time", String.valueOf(nextPullTime));
            params.add(endTimeNVP);
        }

        if (pulCount > 0)
        {
            NameValuePair countNVP = new NameValuePair("count", String.valueOf(pulCount));
            params.add(countNVP);
        }

        return params;
    }

    /**
     * board_id is always sent, even when 0, while since_id, max_id and count are added only when
     * positive; for example (7, 0, 0, 0) yields only board_id=7.
     */
    public List<NameValuePair> packBBSMsgListParams(int boardId, long lastPullId, long nextPullId, int pulCount)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);

        NameValuePair boardIdNVP = new NameValuePair("board_id", String.valueOf(boardId));
        params.add(boardIdNVP);

        if (lastPullId > 0)
        {
            NameValuePair sinceIdNVP = new NameValuePair("since_id", String.valueOf(lastPullId));
            params.add(sinceIdNVP);
        }

        if (nextPullId > 0)
        {
            NameValuePair maxIdNVP = new NameValuePair("max_id", String.valueOf(nextPullId));
            params.add(maxIdNVP);
        }

        if (pulCount > 0)
        {
            NameValuePair countNVP = new NameValuePair("count", String.valueOf(pulCount));
            params.add(countNVP);
        }

        return params;
    }

    public List<NameValuePair> packFeedListParams(int boardId, int groupId, String feedType, String keyword,
            long lastPullId, long nextPullId, int pulCount)
    {
        // board_id, group_id and keyword are optional, but since_id, max_id, count and feed_type
        // are always added; a call with lastPullId and nextPullId both 0 sends since_id=0 and
        // max_id=0.
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        if (boardId > 0)
        {
            NameValuePair boardIdNVP = new NameValuePair("board_id", String.valueOf(boardId));
            params.add(boardIdNVP);
        }

        if (groupId > 0)
        {
            NameValuePair groupIdNVP = new NameValuePair("group_id", String.valueOf(groupId));
            params.add(groupIdNVP);
        }

        // TextUtils.isEmpty treats both a null and a zero-length keyword as absent, so no keyword
        // pair is added for either.
        if (!TextUtils.isEmpty(keyword))
        {
            NameValuePair keywordNVP = new NameValuePair("keyword", keyword);
            params.add(keywordNVP);
        }

        NameValuePair sinceIdNVP = new NameValuePair("since_id", String.valueOf(lastPullId));
        params.add(sinceIdNVP);

        NameValuePair maxIdNVP = new NameValuePair("max_id", String.valueOf(nextPullId));
        params.add(maxIdNVP);

        NameValuePair countNVP = new NameValuePair("count", String.valueOf(pulCount));
        params.add(countNVP);

        NameValuePair feedTypeNVP = new NameValuePair("feed_type", feedType);
        params.add(feedTypeNVP);

        return params;
    }

    /**
     * 打包全局搜索动态接口参数
     * 
     * @param boardId
     * @param groupId
     * @param feedType
     * @param keyword
     * @param start
     * @param pulCount
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packFeedSearchParams(int boardId, int groupId, String feedType, String keyword, int start, int pulCount)
    {
        // Pages by offset rather than by id bounds: start is always sent together with count and
        // feed_type, for example start=40 with count=20.
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        if (boardId > 0)
        {
            NameValuePair boardIdNVP = new NameValuePair("board_id", String.valueOf(boardId));
            params.add(boardIdNVP);
        }

        if (groupId > 0)
        {
            NameValuePair groupIdNVP = new NameValuePair("group_id", String.valueOf(groupId));
            params.add(groupIdNVP);
        }

        if (!TextUtils.isEmpty(keyword))
        {
            NameValuePair keywordNVP = new NameValuePair("keyword", keyword);
            params.add(keywordNVP);
        }

        NameValuePair countNVP = new NameValuePair("count", String.valueOf(pulCount));
        params.add(countNVP);

        NameValuePair feedTypeNVP = new NameValuePair("feed_type", feedType);
        params.add(feedTypeNVP);

        NameValuePair startNVP = new NameValuePair("start", String.valueOf(start));
        params.add(startNVP);
        return params;
    }

    public List<NameValuePair> packFeedParams(int boardId, int groupId, String feedType, int feed_id)
    {
        // feed_id and feed_type are always added; board_id and group_id only when positive.
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);

        if (boardId > 0)
        {
            NameValuePair boardIdNVP = new NameValuePair("board_id", String.valueOf(boardId));
            params.add(boardIdNVP);
        }

        if (groupId > 0)
        {
            NameValuePair groupIdNVP = new NameValuePair("group_id", String.valueOf(groupId));
            params.add(groupIdNVP);
        }

        NameValuePair feedIdNVP = new NameValuePair("feed_id", String.valueOf(feed_id));
        params.add(feedIdNVP);

        NameValuePair feedTypeNVP = new NameValuePair("feed_type", feedType);
        params.add(feedTypeNVP);

        return params;
    }

    /**
     * 获取BBS所有板块未读消息数
     * 
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packTotalBBSUnreadCountParams()
    {
        // Returns an empty list that can still be added to, so UCFormRequest.setCommonParams can
        // append the user pairs to it.
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        return params;
    }

    /**
     * 获取BBS某个板块信息
     * 
     * @param boardId
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSBoardInfoParams(int boardId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        // board_id is sent even when zero or negative.
        NameValuePair boardIdNVP = new NameValuePair("board_id", String.valueOf(boardId));
        params.add(boardIdNVP);

        return params;
    }

    /**
     * 获取BBS每个板块的未读消息数
     * 
     * @param boardIds
     * @return JSONObject
     */
    public JSONObject packBBSUnreadCountParams(int[] boardIds)
    {
        // If JSONUtil returns null the object is returned empty, and a failing put is logged with
        // the object left empty, so this method never returns null.
        JSONObject params = new JSONObject();

        JSONArray array = JSONUtil.intArrayToJSONArray(boardIds);
        if (array != null)
        {
            try
            {
                params.put("board_ids", array);
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "packBBSUnreadCountParams->exception: %s", e.getMessage());
            }
        }

        return params;
    }

    /**
     * 获取BBS评论数
     * 
     * @param bbsId
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSCommentCountParams(long bbsId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        NameValuePair bbsNVP = new NameValuePair("bbs_id", String.valueOf(bbsId));
        params.add(bbsNVP);

        return params;
    }

    /**
     * 删除bbs评论
     * 
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSCommentDeleteParams(long id)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        // The comment's id goes out under the plain name id.
        NameValuePair bbsNVP = new NameValuePair("id", String.valueOf(id));
        params.add(bbsNVP);

        return params;
    }

    /**
     * 获取BBS评论列表
     * 
     * @param bbsId
     * @param lastPullId
     * @param nextPullId
     * @param pulCount
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSCommentListParams(long bbsId, long lastPullId, long nextPullId, int pulCount)
    {
        // bbs_id is always sent; since_id, max_id and count follow the same positive-only rule as
        // packBBSMsgListParams.
        List<NameValuePair> params = new ArrayList<NameValuePair>(8);

        NameValuePair bbsNVP = new NameValuePair("bbs_id", String.valueOf(bbsId));
        params.add(bbsNVP);

        if (lastPullId > 0)
        {
            NameValuePair sinceIdNVP = new NameValuePair("since_id", String.valueOf(lastPullId));
            params.add(sinceIdNVP);
        }

        if (nextPullId > 0)
        {
            NameValuePair maxIdNVP = new NameValuePair("max_id", String.valueOf(nextPullId));
            params.add(maxIdNVP);
        }

        if (pulCount > 0)
        {
            NameValuePair countNVP = new NameValuePair("count", String.valueOf(pulCount));
            params.add(countNVP);
        }

        return params;
    }

    /**
     * 创建bbs评论
     * 
     * @param bbsComment
     * @return JSONObject，出错时为null
     */
    public JSONObject packBBSCommentCreateParams(BBSComment bbsComment)
    {
        // Unlike the other JSON builders this returns null on JSONException, so callers must check
        // the result; bbsComment itself must not be null because its fields are read directly.
        JSONObject params = null;
        try
        {
            params = new JSONObject();
            // comment_id is filled from rootId and parent_id from parentId.
            params.put("comment_id", bbsComment.rootId);
            params.put("parent_id", bbsComment.parentId);
            params.put("content", bbsComment.content);
            // is_editor is sent as the integer from getEditorInt rather than as a boolean.
            params.put("is_editor", bbsComment.getEditorInt());
            params.put("bbs_id", bbsComment.bbsId);
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "packBBSCommentCreateParams->exception: %s", e.getMessage());
            params = null;
        }

        return params;
    }

    /**
     * bbs评论详情
     * 
     * @param commentId
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSCommentInfoParams(long commentId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        NameValuePair commentNVP = new NameValuePair("comment_id", String.valueOf(commentId));
        params.add(commentNVP);

        return params;
    }

    /**
     * 获取任务todo列表总数
     * 
     * @param boardId
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSTaskTodoCountParams(long boardId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        // boardId is taken as a long here and is always sent, whatever its value.
        NameValuePair bbsNVP = new NameValuePair("board_id", String.valueOf(boardId));
        params.add(bbsNVP);

        return params;
    }

    /**
     * 删除BBS动态
     * 
     * @param bbsId
     * @param isPreview
     * @return List<NameValuePair>
     */
    public List<NameValuePair> packBBSMsgDeleteParams(long bbsId, boolean isPreview)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        NameValuePair idNVP = new NameValuePair("id", String.valueOf(bbsId));
        params.add(idNVP);

        // The boolean is sent as 1 or 0; for example isPreview true gives is_preview=1.
        NameValuePair previewNVP = new NameValuePair("is_preview", String.valueOf(isPreview ? 1 : 0));
        params.add(previewNVP);

        return params;
    }

    /**
     * save bbs sub task
     * 
     * @return JSONObject
     */
    public JSONObject packBBSSubTaskSaveParams(long bbsId, long subTaskId, long replyId, long subtaskReplyId,
            JSONArray dataJSON)
    {
        // Ids are written as strings here, whereas packBBSCommentCreateParams puts them as
        // numbers; reply_id and sub_task_reply_id are left out unless positive.
        JSONObject params = new JSONObject();
        try
        {
            params.put("bbs_id", String.valueOf(bbsId));
            params.put("sub_task_id", String.valueOf(subTaskId));
            if (replyId > 0)
            {
                params.put("reply_id", String.valueOf(replyId));
            }
            if (subtaskReplyId > 0)
            {
                params.put("sub_task_reply_id", String.valueOf(subtaskReplyId));
            }
            params.put("data", dataJSON);
        }
        catch (JSONException e)
        {
            // On failure the stack trace is printed and the partly filled object is still
            // returned, never null.
            e.printStackTrace();
        }

        return params;
    }

    public List<NameValuePair> packBBSDiscussTotalCountParams(long discussionId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        // The discussion id is sent under the name group_id.
        NameValuePair bbsNVP = new NameValuePair("group_id", String.valueOf(discussionId));
        params.add(bbsNVP);

        return params;
    }
}

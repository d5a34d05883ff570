/*
 * Loads a group or discussion by id off the UI thread and hands the resulting ReturnMessage to a
 * listener on the UI thread. The local copy is tried first, and with needQueryMember its member
 * list is fetched as well. The server is asked only when no local copy exists and
 * setQueryFromServer(true) was called before execute().
 */
package com.sellelor.uc.activity.chat;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

/**
 * 根据id获取群/讨论组及其成员
 */
public class QueryDiscussionInfoTask extends AsyncTask<Void, Void, ReturnMessage> {
    private int groupId;
    private boolean queryFromServer;//本地没有讨论组时，是否从服务器查询，默认为false
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;
    private boolean needQueryMember = true;//是否需要查询群/讨论组的成员，默认为true

    public QueryDiscussionInfoTask(int groupId, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        this.groupId = groupId;
        this.onTaskFinishListener = onTaskFinishListener;
    }

    public QueryDiscussionInfoTask(int groupId, boolean needQueryMember, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        this(groupId, onTaskFinishListener);

        this.needQueryMember = needQueryMember;
    }

    @Override
    protected ReturnMessage doInBackground(Void... voids) {
        // Ids of 0 or below fail at once with errorCode -1.
        if (groupId <= 0) {
            return new ReturnMessage(-1);
        }
        Discussion discussion = DiscussionMgr.getInstance().getDiscussionFromLocal(groupId);
        if (discussion != null) {
            if (!needQueryMember) {
                ReturnMessage rm = new ReturnMessage(0);
                rm.body = discussion;
                return rm;
            }

            //查询群/讨论组成员
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionContacterList(groupId);

            if (rm != null && rm.isSuccessFul()) {
                // The body becomes a two-element array: the Discussion at index 0 and the member
                // query's body at index 1.
                rm.body = new Object[]{discussion, rm.body};
                return rm;
            }
        } else if (queryFromServer) {
            //本地无群则到服务器查找
            return DiscussionMgr.getInstance().getDiscussionFromServer(groupId, 0);
        }
        // Reached when the member query fails, or when there is no local discussion and no server
        // lookup; a failed member query never falls back to the server.
        LogUtil.w("QueryDiscussionInfoTask", "query discussion fail :" + groupId);
        return new ReturnMessage(-1);
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        if (onTaskFinishListener != null) {
            onTaskFinishListener.onFinish(returnMessage);
        }
    }

    public QueryDiscussionInfoTask setQueryFromServer(boolean queryForServer) {
        this.queryFromServer = queryForServer;
        return this;
    }
}

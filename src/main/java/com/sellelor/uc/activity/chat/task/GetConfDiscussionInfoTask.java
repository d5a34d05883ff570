/*
 * Resolves a conference's linked discussion group and loads its member list, reporting the outcome
 * to a listener on the UI thread. The local conference record supplies the group id, and the
 * server refresh must succeed before the contact list is read from DiscussionMgr. The listener
 * receives that list result, a ReturnMessage with code -1 when no group id is found, or null when
 * the server refresh fails.
 */
package com.sellelor.uc.activity.chat.task;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.DiscussionMgr;

/**
 * 
 * 获得会议讨论组信息。1.根据会议ID获取会议的讨论组ID；2.请求服务器获取相应的讨论组信息。
 */
public class GetConfDiscussionInfoTask extends AsyncTask<Void, Void, ReturnMessage> {
    private String TAG = GetConfDiscussionInfoTask.class.getSimpleName();

    private long eventId;
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;

    public GetConfDiscussionInfoTask(long eventId, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        super();
        this.eventId = eventId;
        this.onTaskFinishListener = onTaskFinishListener;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ReturnMessage doInBackground(Void... params) {
        // A non-positive eventId is only logged; the conference lookup still runs.
        if(eventId<=0){
            LogUtil.w(TAG, "doInBackground->  eventId = %d", eventId);
        }
        // Stays 0 when the conference query returns no body, so a missing conference falls into
        // the -1 branch below.
        int groupId = 0;
        ReturnMessage queryConfRm = AppFactory.getConferenceDAO().queryConference(eventId, 0L);
        if(queryConfRm != null && queryConfRm.body!= null){
            Conference conference = (Conference)queryConfRm.body;
            groupId = conference.relateDiscussionID;
        }

        ReturnMessage discussionInfoRm ;
        if (groupId <= 0) {
            LogUtil.w(TAG, "doInBackground-> groupId = %d,eventId = %d", groupId, eventId);
            discussionInfoRm = new ReturnMessage(-1);
        } else {
            ReturnMessage getDiscussionRm = DiscussionMgr.getInstance().getDiscussionFromServer(groupId, 0);

            // Only a successful reply with a body lets the contact list be read; otherwise the
            // result is null, not an error code.
            if (getDiscussionRm != null && getDiscussionRm.body != null && getDiscussionRm.isSuccessFul()) {
                discussionInfoRm = DiscussionMgr.getInstance().getDiscussionContacterList(groupId);
            } else {
                LogUtil.e(TAG, "getDiscussionFromServer is null, groupId: " + groupId);
                discussionInfoRm = null;
            }
        }

        return discussionInfoRm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        // Listeners must cope with a null result as well as with failing codes.
        if (onTaskFinishListener != null) {
            onTaskFinishListener.onFinish(returnMessage);
        }
    }
}

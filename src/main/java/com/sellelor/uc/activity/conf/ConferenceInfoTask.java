/*
 * Resolves a Conference in the background from an event id, an iCalendar text or a message. It
 * tries the local store first, then the server, then a minimal Conference built from the related
 * discussion group. A local copy written before the last online time is handed to the listener at
 * once through progress. If the server refresh then succeeds, the refreshed copy follows through
 * onPostExecute, so the listener can be called twice. The listener reference is dropped after the
 * final result.
 */
package com.sellelor.uc.activity.conf;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.UCACClient;

import java.util.ArrayList;

public class ConferenceInfoTask extends AsyncTask<Object, Conference, Conference> {
    private static final String TAG = ConferenceInfoTask.class.getSimpleName();
    private long eventId;
    private long startTime;
    private int groupId;
    private String icalendar;
    private OnTaskFinishListener<Conference> listener;
    private Message lastMsg;

    public ConferenceInfoTask(long eventId, long startTime, int groupId, OnTaskFinishListener<Conference> listener) {
        this.eventId = eventId;
        this.startTime = startTime;
        this.groupId = groupId;
        this.listener = listener;
    }

    public ConferenceInfoTask(String icalendar, Message msg, OnTaskFinishListener<Conference> listener) {
        this.icalendar = icalendar;
        this.listener = listener;
        this.lastMsg = msg;
        if (lastMsg != null) {
            this.groupId = lastMsg.to.userID;
            // eventId is still 0 when this check runs, so a non-null message always supplies both
            // the group id (its recipient's userID) and the event id. startTime stays 0 on this
            // path.
            if (eventId == 0) {
                this.eventId = lastMsg.getIdentify();
            }
        }
    }

    @Override
    protected Conference doInBackground(Object... params) {
        LogUtil.i(TAG, "doInBackground, eventId = %d", eventId);
        boolean isUpServer = true;
        // An iCalendar text that parses to a conference overrides the event id taken from the
        // message.
        if (!TextUtils.isEmpty(icalendar)) {
            Conference cConf = CalendarUtil.parseIcalendar(icalendar);
            if (cConf != null) {
                eventId = cConf.eventID;
            }
        }
        if (eventId > 0) {
            ReturnMessage conInfo = AppFactory.getConferenceDAO().queryConference(eventId, startTime);
            if (conInfo.isSuccessFul() && conInfo.body != null) {
                Conference conf = (Conference) conInfo.body;
                //判断是否上服务器
                long onlineTime = UCACClient.getLastOnlineTimestamp();
                // The local copy counts as stale when it was written before the last online time.
                // For example, localUpdateTime 100 with onlineTime 200 publishes the copy and goes
                // on to the server, while localUpdateTime 300 is returned at once.
                if (conf.localUpdateTime < onlineTime) {
                    LogUtil.i(TAG, "doInBackground-> conf.localUpdateTime  is smaller than LastOnlineTimestamp .");
                    publishProgress(conf);
                    // Because a stale copy has already been delivered, the group fallback below is
                    // skipped even if the server refresh fails.
                    isUpServer = false;
                } else {
                    return conf;
                }
            }

            // The server call only syncs the local store. The conference is then re-read from the
            // local store with the same eventId and startTime.
            ReturnMessage rm = ConfCalendarMgr.getInstance().requestConferenceInfoByIds(0, 0, 0, String.valueOf(eventId));
            if (rm.isSuccessFul()) {
                // 从服务器同步后重新查询本地数据
                ReturnMessage queryRm = AppFactory.getConferenceDAO().queryConference(eventId, startTime);
                if (queryRm.isSuccessFul() && queryRm.body != null) {
                    return (Conference) queryRm.body;
                }
            }
        }
        // Reached when no event id is known, or when neither the store nor the server produced a
        // conference. The built Conference uses the event id as its name and makes every group
        // member a participant.
        if (groupId > 0 && isUpServer) {
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(groupId);
            if (rm.isSuccessFul()) {
                Discussion group = (Discussion) rm.body;
                Conference conf = new Conference();
                conf.eventID = eventId;
                conf.startTime = startTime;
                conf.relateDiscussionID = group.ID;
                conf.confName = String.valueOf(eventId);
                conf.hosterID = group.ownerId;
                conf.partList = new ArrayList<ConferencePart>();
                if (null != group.memberIds) {
                    for (int memId : group.memberIds) {
                        ConferencePart cp = ConferencePart.fromSimpleInfo(memId);
                        conf.partList.add(cp);
                    }
                }
                LogUtil.i(TAG, "doInBackground->build conference from group: %s", group.toString());
                return conf;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Conference... values) {
        super.onProgressUpdate(values);
        if (null != values) {
            // Only the first published conference is delivered.
            Conference conf = values[0];
            if (conf != null && listener != null) {
                listener.onFinish(conf);
            }
        }
    }

    /**
     * callback listener to activity can update ui or notify UI changed
     */
    @Override
    protected void onPostExecute(Conference conf) {
        LogUtil.d(TAG, "onPostExecute");
        if (conf != null) {
            if (listener != null) {
                listener.onFinish(conf);
            } else {
                LogUtil.w(TAG, "onPostExecute->not found listener to callBack");
            }
        } else {
            LogUtil.w(TAG, "onPostExecute->not found conference from local and server");
        }
        // Releases the listener once the final result has been handled, whether or not a
        // conference was found.
        listener = null;
        super.onPostExecute(null);
    }

    @Override
    protected void onPreExecute() {
        LogUtil.d(TAG, "onpreExecute");
        super.onPreExecute();
    }
}

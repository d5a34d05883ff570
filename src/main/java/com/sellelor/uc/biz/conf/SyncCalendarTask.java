/*
 * Background task that mirrors a list of conferences into the device calendar through
 * CalendarUtil, either deleting each entry by eventID or updating it, and passes the result to the
 * listener on the main thread. The caller's list is held by reference, not copied, and onCancelled
 * empties it.
 */
package com.sellelor.uc.biz.conf;

import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.VerifyUtil;

import java.util.ArrayList;
import java.util.List;

public class SyncCalendarTask extends AsyncTask<Void, Void,ReturnMessage> {

    private OnTaskFinishListener<ReturnMessage> listener;
    private String TAG = SyncCalendarTask.class.getSimpleName();
    private List<Conference> conferenceList=new ArrayList<Conference>();
    private boolean needGetExchangeInfo = false;
    private int eventType = 0;
    public static int EVENT_TYPE_DEFAULT = 0; // 默认值
    /**
     * Only these two eventType values do any work; any other value returns a freshly built
     * ReturnMessage without touching the calendar.
     */
    public static int EVENT_TYPE_DELETE = 1;

    public SyncCalendarTask(List<Conference> conferenceList ,boolean needGetExchangeInfo, int eventType,OnTaskFinishListener<ReturnMessage> listener){
        this.conferenceList=conferenceList;
        this.listener=listener;
        this.eventType = eventType;
        this.needGetExchangeInfo = needGetExchangeInfo;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        LogUtil.i(TAG, " doInBackground-> eventType=%d", eventType);
        ReturnMessage rm = new ReturnMessage();
        // A null or empty list sets errorCode -1 and skips both branches.
        if (VerifyUtil.isNullOrEmpty(conferenceList))
        {
            rm.errorCode = -1;
        }
        else if (eventType == EVENT_TYPE_DELETE)
        {
            rm = deleteCalendar();
        }
        else if (eventType == EVENT_TYPE_DEFAULT)
        {
            rm = updateCalendar();
        }
        return rm;
    }

    /**
     * Each non-null conference is deleted from the calendar when it is cancelled for the current
     * user or the user's invite state is 2. Otherwise it may call requestGetExchangeSyncInfo, then
     * writes the conference to the calendar when eventSource is 0, or 1 with a non-null
     * externalId. The returned message comes from the last requestGetExchangeSyncInfo call, or is
     * a fresh one if none ran.
     */
    private ReturnMessage updateCalendar(){
        ReturnMessage rm = new ReturnMessage();

        for (Conference conference : conferenceList)
        {
            if (conference != null)
            {//会议已取消或当前用户已拒绝时，删除此日程
                if (conference.isCanceled(MyApplication.getInstance().getAppUserId()) || conference.getPartInviteState(
                        MyApplication.getInstance().getAppUserId()) == 2)
                {
                    CalendarUtil.delConferenceByIdFromCalendar(MyApplication.getInstance(), conference.eventID);
                }
                else
                {
                    if (needGetExchangeInfo && CalendarUtil.isBind() && (conference != null))
                    {
                        rm = AppFactory.getSettingsMgr().requestGetExchangeSyncInfo(conference);
                    }
                    if (conference.eventSource == 0 || (conference.eventSource == 1 && !VerifyUtil.isNull(conference.externalId)))
                    {
                        CalendarUtil.modifyConferenceFromCalendar(MyApplication.getInstance(), conference);
                        LogUtil.i(TAG, "updateCalendar->conference.eventSource=%d,conference.externalId=%s", conference.eventSource, conference.externalId);
                    }
                }
            }
        }
        return rm;
    }
    private ReturnMessage deleteCalendar(){
        ReturnMessage rm = new ReturnMessage();

        for (Conference conference : conferenceList)
        {
            if (conference != null)
            {
                CalendarUtil.delConferenceByIdFromCalendar(MyApplication.getInstance(), conference.eventID);
            }
        }
        return rm;
    }
    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        if(listener!=null){
            listener.onFinish(returnMessage);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // This clears the very list the caller passed in, since the constructor keeps that
        // reference.
        if(conferenceList!=null){
            conferenceList.clear();
            conferenceList=null;
        }
    }
}

/*
 * Runs the first session-list sync off the main thread after a two-second delay. The sync only
 * pulls when SessionMgr reports state 0. On success, onPostExecute marks the state as 2 and
 * queries the total message count.
 */
package com.sellelor.uc.activity.msgmgr;

import android.os.AsyncTask;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.sdk.UCSDK;

/**
 * @Description:
 * 异步执行数据同步
 */
public class MsgSessionsInitTask extends AsyncTask<Void, Void, ReturnMessage>
{
    
    private final String TAG = "MsgSessionsInitTask";
    
    public MsgSessionsInitTask()
    {
    }
    
    @Override
    protected ReturnMessage doInBackground(Void... params)
    {
        try
        {
            // Delays the sync by two seconds. An interruption is printed and the sync still
            // proceeds.
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        ReturnMessage result = refreshInit();
        return result;
    }
    
    @Override
    protected void onPostExecute(ReturnMessage result)
    {
        // The result is null when no pull happened, for example when the state was already
        // non-zero. Then the state and the message count are left unchanged.
        if (result != null && result.isSuccessFul())
        {
            // 2: sync done
            SessionMgr.getInstance().setFirstSyncState(2);
            UCSDK.queryTotalMsgCount();
        }
    }
    
    private ReturnMessage refreshInit()
    {
        // 第一次登陆，本地会话情况
        ReturnMessage returnMsg = null;
        int state = SessionMgr.getInstance().getFirstSyncState();
        // 0: not synced yet
        if (state == 0)
        {
            LogUtil.i(TAG, " refreshInit-> FirstSyncState  is  Constants.DATA_UPDATE_NOT");
            // Pulls the session list with argument 1. The result's success decides whether
            // onPostExecute advances the state.
            returnMsg = SessionMgr.getInstance().pullUpdateSessionList(1);
        }
        return returnMsg;
    }
    
}

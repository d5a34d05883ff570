/*
 * Fetches conference summary details for one summary ID off the main thread. It passes the
 * ReturnMessage to an optional listener on the UI thread.
 */
package com.sellelor.uc.activity.msgmgr;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.rest.conf.UCConfClient;

public class RequestSummaryDetailTask extends AsyncTask<Void, Void, ReturnMessage>
{
    private long summaryId;
    
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;
    
    public RequestSummaryDetailTask(long summaryId, OnTaskFinishListener<ReturnMessage> onTaskFinishListener)
    {
        this.summaryId = summaryId;
        this.onTaskFinishListener = onTaskFinishListener;
    }
    
    @Override
    protected ReturnMessage doInBackground(Void... params)
    {
        // The result is returned as received, so failures reach the listener as well.
        ReturnMessage rm = UCConfClient.getInstance().requestConfSummaryInfo(summaryId);
        return rm;
    }
    
    @Override
    protected void onPostExecute(ReturnMessage returnMessage)
    {
        super.onPostExecute(returnMessage);
        // With no listener, the result is dropped.
        if (onTaskFinishListener != null)
        {
            onTaskFinishListener.onFinish(returnMessage);
        }
    }
    
}

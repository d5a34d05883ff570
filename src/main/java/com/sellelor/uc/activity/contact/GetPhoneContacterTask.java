/*
 * Reads the device's mobile contacts through PhoneBookMgr in the background and records progress
 * in PhoneBookMgr's shared sync flag. onPreExecute sets the flag to 1 before the read,
 * onPostExecute sets its final value and then hands the ReturnMessage to the listener.
 */
package com.sellelor.uc.activity.contact;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.List;

/**
 * 获取到移动联系人的异步任务
 * 
 */
public class GetPhoneContacterTask extends AsyncTask<Void, Void, ReturnMessage>
{
    private static final String TAG = "GetPhoneContacterTask";
    private OnTaskFinishListener listener;
    /**
     * Passed to getMobileContacterList, and also decides whether a failure may keep a previous
     * flag of 2.
     */
    private boolean bIncrement = false;
    /**
     * Flag value from before this run, captured only for incremental runs.
     */
    private int cacheSyncFlag;

    public GetPhoneContacterTask(OnTaskFinishListener listener, boolean bIncrement)
    {
        this.listener = listener;
        this.bIncrement = bIncrement;
    }

    @Override
    protected void onPreExecute()
    {
        if (bIncrement)
        {
            // Must be read before the next line overwrites the flag with 1, or the previous value
            // is lost.
            cacheSyncFlag = PhoneBookMgr.getInstance().getSyncFlag();
        }

        // 设置同步状态为正在同步
        PhoneBookMgr.getInstance().setSyncFlag(1);
    }

    @Override
    protected ReturnMessage doInBackground(Void... voids)
    {
        ReturnMessage result = null;
        try
        {
            result = PhoneBookMgr.getInstance().getMobileContacterList(bIncrement);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "doInBackground->exception: %s", e);
            // Any exception becomes a ReturnMessage built with -1, so onPostExecute still sets the
            // flag and calls the listener.
            result = new ReturnMessage(-1);
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(ReturnMessage rm)
    {
        LogUtil.i(TAG, "onPostExecute, result code: " + rm.errorCode);
        // After a run the flag is left at 2 when a non-empty list came back, or when an incremental
        // run fails after the flag was already 2. Any other failure or an empty list sets it back to 0.
        if (!rm.isSuccessFul())
        {
            // Example: an incremental run that started with flag 2 and fails keeps 2, while a
            // failed full run or a failed run from any other flag ends at 0.
            if (bIncrement && cacheSyncFlag == 2)
            {
                PhoneBookMgr.getInstance().setSyncFlag(2);
            }
            else
            {
                PhoneBookMgr.getInstance().setSyncFlag(0);
            }
        }
        else
        {
            List<PhoneContacter> contacters = (List<PhoneContacter>) rm.body;
            if (contacters == null || contacters.isEmpty())
            {
                LogUtil.i(TAG, "contacters is null");
                PhoneBookMgr.getInstance().setSyncFlag(0);
            }
            else
            {
                PhoneBookMgr.getInstance().setSyncFlag(2);
            }
        }
        if (listener != null)
        {
            // The listener is called in every outcome, after the flag already holds its final
            // value.
            listener.onFinish(rm);
        }
    }
}

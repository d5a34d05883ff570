/*
 * Performs start-up initialisation in the background: it clears file storage, sets up the device
 * database, and reports completion to a Handler as message 201. startInit keeps the current task
 * in a static field under a lock, reusing an uncancelled task and only swapping in a newer
 * handler. onPostExecute and onCancelled clear the field, so the next startInit creates a new
 * task.
 */
package com.sellelor.uc.biz.settings;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;

/**
 * <ul>
 * <strong>Description</strong>
 * <li>用于在后台执行 初始化 的异步任务</li>
 * </ul>
 * 
 */
public class InitTask extends AsyncTask<Void, Void, ReturnMessage>
{
    private static final String TAG = "InitTask";

    /**
     * Holds the current task from creation until it finishes or is cancelled.
     */
    private static InitTask instance;

    private Handler handler;

    private InitTask()
    {

    }

    @Override
    protected ReturnMessage doInBackground(Void... params)
    {
        // Any exception from initialisation becomes a ReturnMessage with code -1, so onPostExecute
        // always gets a non-null result.
        ReturnMessage result;
        try
        {
            result = initProgress();
        }
        catch (Exception e)
        {
            result = new ReturnMessage(-1);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ReturnMessage result)
    {
        LogUtil.i(TAG, "initProcess end");
        // 201: 初始化结束消息
        if (result.isSuccessFul())
        {
            // On success the message carries result.body; on failure it carries Boolean false.
            sendHandlerMsg(201, result.body);
        }
        else
        {
            sendHandlerMsg(201, false);
        }

        // Clearing the field lets the next startInit create a fresh task, since an AsyncTask can
        // be executed only once.
        instance = null;
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled()
    {
        instance = null;
        super.onCancelled();
    }

    private ReturnMessage initProgress()
    {
        LogUtil.i(TAG, "initProcess");

        // Both steps run in order on the pool thread; an exception from either is turned into a
        // failure result by doInBackground.
        SystemInit.clearFileStorage();
        SystemInit.initDB("device.db", 8, R.raw.device);

        // 返回结果
        return new ReturnMessage(0, null, true);
    }

    private void sendHandlerMsg(int what, Object obj)
    {
        if (handler != null)
        {
            // Delivery is asynchronous, on the thread of the handler's looper.
            Message message = handler.obtainMessage(what, obj);
            handler.sendMessage(message);
        }
        else
        {
            LogUtil.w(TAG, "handler is null");
        }
    }

    public static void startInit(Handler handler)
    {

        // Locks on the TAG string constant, shared by all callers of startInit.
        synchronized (TAG)
        {
            // A cancelled task is replaced by a new one with the given handler; a task that is
            // pending or running is kept.
            if (null == instance || instance.isCancelled())
            {
                instance = new InitTask();
                instance.handler = handler;
                instance.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                LogUtil.d(TAG, "startInit->create a new initTask instance");
            }
            else
            {
                // A null handler keeps the previous one, so the earlier caller still gets the
                // message; a non-null one replaces it, and only the latest handler receives
                // message 201.
                if (handler != null)
                    instance.handler = handler;
                LogUtil.d(TAG, "startInit->use current initTask instance");
            }
        }
    }
}

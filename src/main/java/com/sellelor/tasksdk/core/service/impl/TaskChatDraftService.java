/*
 * Runs draft loads and saves off the calling thread and reports each result to the listener with
 * the id that the call returned. Both public methods tag an AsyncTask with the current call id and
 * an action, run it on the shared pool, and return that id. doInBackground picks the DAO call by
 * action, and onPostExecute, which AsyncTask runs on the main thread, routes the result to the
 * matching listener method.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.TaskChatDraft;
import com.sellelor.tasksdk.core.event.listener.TaskChatDraftEventListener;
import com.sellelor.tasksdk.core.service.ITaskChatDraftService;

import java.util.concurrent.Executor;

public class TaskChatDraftService implements ITaskChatDraftService 
{
	private static final String TAG = TaskChatDraftService.class.getSimpleName();
	private static final int ACTION_LOAD_DRAFT = 1;
	private static final int ACTION_SAVE_DRAFT = 2;
	
	/**
	 * Static, so ids increase across every instance of the service, not per instance.
	 */
	private static int mCallId = 0;
	
	private Executor mExecutor;
	private TaskChatDraftEventListener mListener;
	
	public TaskChatDraftService(TaskChatDraftEventListener listener) 
	{
		mListener = listener;
		mExecutor = ThreadUtil.COMMON_THREAD_POOL;
	}
	
	@Override
	public int loadDraft(String taskUid)
	{
        executeTask(mCallId, ACTION_LOAD_DRAFT, taskUid);
        // The task gets the current id, and the method returns that same id before incrementing
        // it; with mCallId at 4, the caller receives 4 and the next call uses 5.
        return mCallId++;
	}

	@Override
	public int saveDraft(TaskChatDraft draft) 
	{
        executeTask(mCallId, ACTION_SAVE_DRAFT, draft);
        return mCallId++;
	}

	private void executeTask(int callId, int action, Object... params)
	{
        new LoadTask(callId, action).executeOnExecutor(mExecutor, params);
	}
	
	private class LoadTask extends AsyncTask<Object, Void, ReturnData>
    {
        private int callId;
        private int action;

        public LoadTask(int callId, int action)
        {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs)
        {        	
        	// An action other than the two constants reaches no listener method.
        	switch (action) 
        	{
			case ACTION_LOAD_DRAFT:
				mListener.onDraftLoadEvent(callId, rs);
				break;
			case ACTION_SAVE_DRAFT:
				mListener.onDraftSaveEvent(callId, rs);
				break;
			}
        	
            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params)
        {
            ReturnData rs;
            
            switch (action) 
            {
            case ACTION_LOAD_DRAFT: 
            	rs = nLoadDraft((String)params[0]);
            	break;
			case ACTION_SAVE_DRAFT:
				rs = nSaveDraft((TaskChatDraft)params[0]);
				break;
			default:
				LogUtil.w(TAG, "unknown action: %d", action);
				// Code -1 reports an action this task does not know.
				rs = new ReturnData(-1);
				break;
			}
            
            return rs;
        }
    }
	
	private ReturnData<TaskChatDraft> nLoadDraft(String taskUid) 
	{		
		return DBManager.instance().getDraftDAO().getDraftById(taskUid);
	}

	private ReturnData nSaveDraft(TaskChatDraft draft)
	{
		return DBManager.instance().getDraftDAO().putDraft(draft);
	}
	
}

/*
 * Fetches skin data from the shared REST client off the UI thread and hands the resulting message
 * to an optional listener back on the UI thread.
 */
package com.sellelor.uc.activity.login.task;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.rest.UCClient;

public class LoadSkinAsyncTask extends AsyncTask<Void, Void, ReturnMessage> {

	private OnTaskFinishListener<ReturnMessage> listener = null;
	
	public LoadSkinAsyncTask(OnTaskFinishListener<ReturnMessage> listener) {
		this.listener = listener;
	}
	 
	/**
	 * Any exception from the request becomes a ReturnMessage with errorCode -1, so a failure
	 * reaches the listener as a message instead of escaping the task.
	 */
	@Override
	protected ReturnMessage doInBackground(Void... params) {
		ReturnMessage rm = null;
		try{
			rm = UCClient.getInstance().requestSkin();
		}catch(Exception e){
			rm = new ReturnMessage();
			rm.errorCode = -1;
		}
		return rm;
	}

	@Override
	protected void onPostExecute(final ReturnMessage result) {
		if(listener != null){
			listener.onFinish(result);
		}
	}

	public OnTaskFinishListener<ReturnMessage> getListener() {
		return listener;
	}

	public void setListener(OnTaskFinishListener<ReturnMessage> listener) {
		this.listener = listener;
	}
}

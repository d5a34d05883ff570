/*
 * Saves an expression (name, description, image URL, thumbnail URL and type) to the server on a
 * background thread while a progress dialog is shown, then hands the server reply to the caller's
 * listener. onPreExecute opens the dialog on the UI thread, doInBackground makes the blocking
 * UCClient call, and onPostExecute closes the dialog before deciding whether to notify.
 */
package com.sellelor.uc.activity.chat.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.rest.UCClient;

public class AddExpressionTask extends AsyncTask<Void, Void, ReturnMessage> {
	

	OnTaskFinishListener<ReturnMessage> listener;
	Context context;
	
	String name;
	String desc;
	String url;
	String thumbnail;
	int type;
	
	Dialog dialog;
	
	
	public AddExpressionTask(Context context, String name, String description, String url, String small_logo_url, int type, OnTaskFinishListener<ReturnMessage> listener) {
		this.context = context;
		this.name = name;
		this.desc = description;
		this.url = url;
		this.thumbnail = small_logo_url;
		this.type = type;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_contact_adding_msg), context, null);
	}
	

	@Override
	protected ReturnMessage doInBackground(Void... params) {
		ReturnMessage returnMsg = UCClient.getInstance().saveExpression(name, desc, url, thumbnail, type);
		return returnMsg;
	}

	@Override
	protected void onPostExecute(ReturnMessage returnMessage) {
		// Guarded because the dialog may be null or already gone by the time the request returns.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// 12000: expression already exists
		if(returnMessage.errorCode != 12000){
			  // When the error code is 12000 the listener is skipped, so the caller gets no
			  // callback at all for that outcome.
			  if(listener != null) {
					listener.onFinish(returnMessage);
				}
		}
		
	}
}

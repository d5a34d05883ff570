/*
 * Deletes a document from a one-to-one chat by its content id on the server, showing a deleting
 * progress dialog while the request runs. On success it shows a toast and closes the hosting
 * screen, but only when the given context is an Activity; on failure it shows a generic failure
 * toast.
 */
package com.sellelor.uc.activity.chat.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.rest.UCClient;

public class DeleteSingleChatDocumentTask extends AsyncTask<Void, Void, ReturnMessage> {

	Context context;
	Dialog dialog;
	long content_id;

	public DeleteSingleChatDocumentTask(Context context, long content_id) {
		this.context = context;
		this.content_id = content_id;
	}

	@Override
	protected void onPreExecute() {
		dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_deleting_msg), context, null);
	}

	@Override
	protected ReturnMessage doInBackground(Void... params) {
		ReturnMessage returnMsg = UCClient.getInstance().deleteDocumentP2P(content_id);
		return returnMsg;
	}

	@Override
	protected void onPostExecute(ReturnMessage returnMessage) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (returnMessage.isSuccessFul()) {
			// With a non-Activity context a successful delete shows no toast and closes nothing.
			if (context instanceof Activity) {
				PromptUtil.showToastMessage(context.getString(R.string.meeting_record_delete_succes), false);
				((Activity) context).finish();
			}
		} else {
			PromptUtil.showToastMessage(context.getString(R.string.common_operate_failure_msg), false);
		}
	}

}

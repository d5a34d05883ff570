/*
 * Checks on a background thread whether a cloud-file action is allowed, using the string passed to
 * execute, and shows any refusal to the user. The optional progress dialog opens before the work
 * starts, and cancelling it cancels the task. When the result arrives, a failure message is shown
 * as an alert or a toast. The listener then receives the result, and clear drops the dialog and
 * the context.
 */
package com.sellelor.uc.biz.yunku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;

public class PermissionCheckTask extends AsyncTask<Object, Void, ReturnMessage> {
	private static final String TAG = "PermissionCheckTask";
	private OnTaskFinishListener<ReturnMessage> listener;
	private Context context;
	private boolean showDialog;
	private Dialog dialog;

	public PermissionCheckTask(Context context, boolean showDialog, OnTaskFinishListener<ReturnMessage> listener) {
		this.context = context;
		this.showDialog = showDialog;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if(showDialog) {
			dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_waiting_msg),
					context, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					PermissionCheckTask.this.cancel(true);
				}
			});
		}
		super.onPreExecute();
	}

	@Override
	protected ReturnMessage doInBackground(Object... params) {
		ReturnMessage rm;

		// Bad arguments become failure results with codes 101 or 102 instead of exceptions, so
		// onPostExecute still runs and the listener still hears back.
		if(params == null || params.length <= 0) {
			rm = new ReturnMessage(101);
		} else {
			if(!(params[0] instanceof String)) {
				rm = new ReturnMessage(102);
			} else {
				String detailContent = (String) params[0];
				String resultJson = CloudFileManager.getInstance().checkPermission(detailContent);
				rm = CloudFileUtil.parsePermissionJson(resultJson);
			}
		}

		return rm;
	}

	@Override
	protected void onPostExecute(ReturnMessage rm) {
		if(!rm.isSuccessFul()) {
			LogUtil.i(TAG, "onPostExecute->permission forbidden rm: %s", rm);
			String errorMessage = rm.errorMessage;
			if(TextUtils.isEmpty(errorMessage)) {
				errorMessage = context.getString(R.string.chat_cloud_permission_error);
			}
			// An alert dialog needs an Activity context, so any other kind of context gets a toast
			// instead.
			if(context instanceof Activity) {
				PromptUtil.showAlertMessage(null, errorMessage, context);
			} else {
				PromptUtil.showToastMessage(errorMessage, true);
			}
		}
		if(listener != null) {
			listener.onFinish(rm);
		} else {
			LogUtil.i(TAG, "onPostExecute->invalid listener null");
		}

		// This runs last because the error prompt above still needs context.
		clear();

		super.onPostExecute(rm);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener is
		// not notified and cleanup happens here.
		clear();
	}

	private void clear() {
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		context = null;
	}
}

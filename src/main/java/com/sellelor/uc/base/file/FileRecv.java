/*
 * Base type for one file receive. Subclasses supply the start, stop and status methods and report
 * progress through publishProgress. publishProgress forwards each (what, val) pair to a single
 * listener unless the receive was cancelled. show opens the received file in a viewer chosen from
 * its MIME type.
 */
package com.sellelor.uc.base.file;

import android.content.Context;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;

public abstract class FileRecv {
	private static final String TAG = "FileRecv";
	protected OnProgressUpdateListener listener;
	/**
	 * Set by unInit and cleared by init; while it is true, publishProgress drops every update.
	 */
	protected boolean cancelByUser = false;

	public interface OnProgressUpdateListener {
		void onProgressUpdate(int what, int val);
	}

	protected void init() {
		cancelByUser = false;
	}

	protected void unInit() {
		cancelByUser = true;
	}

	public abstract void startRecv();

	public abstract void stopRecv();

	public abstract boolean isAlreadyReceived();

	public abstract boolean isReceiving();

	public abstract String getFileLocalPath();

	public void show(Context context) {
		if (context == null) {
			LogUtil.w(TAG, "show -> context is null!");
			return;
		}
		// The MIME type comes from the file format of the local path. A missing file shows a toast
		// instead of a viewer.
		String localSavePath = getFileLocalPath();
		if (FileUtil.fileExists(localSavePath)) {
			String format = FileUtil.getFileFormat(localSavePath);
			String mimeType = FileUtil.getMimeType(format);
			FileUtil.showFileViewIntent(context, localSavePath, mimeType);
		} else {
			PromptUtil.showToastMessage(context.getString(R.string.chat_file_notexist_msg), context, true);
		}
	}

	public void setListener(OnProgressUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Without a listener, the update is only logged, and it is not kept for a listener set later.
	 */
	protected void publishProgress(int what, int val) {
		if (listener != null) {
			if (cancelByUser) {
				LogUtil.i(TAG, "publishProgress->already cancelled by user, " +
						"stop publish progress");
			} else {
				listener.onProgressUpdate(what, val);
			}
		} else {
			LogUtil.w(TAG, "publishProgress->progress listener is null");
		}
	}
}

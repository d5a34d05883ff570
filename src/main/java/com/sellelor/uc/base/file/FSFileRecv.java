/*
 * Downloads one file from a URL to an absolute local path and turns the download's reports into
 * progress updates for the FileRecv listener. startRecv asks FileTransportManager to start the
 * download with this object as the callback, then keeps the returned task id. callBack turns each
 * report into a JobHandler message, and the handler's overrides call publishProgress. stopRecv and
 * isReceiving look the download up again by that stored id.
 */
package com.sellelor.uc.base.file;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.UmengUtil;

public class FSFileRecv extends FileRecv implements FileTransportFS.FSDownloadCallBack {
	private static final String TAG = "FSFileRecv";
	private String localSavePath;
	/**
	 * Parsed from the manager's reply body; it stays 0 when no start has succeeded, and stopRecv
	 * and isReceiving still use it then.
	 */
	private int recvTaskId;
	private JobHandler UIHandler;
	private String downUrl;

	public FSFileRecv(String downUrl, String localSavePath) {
		if (downUrl == null) {
			throw new NullPointerException("Invalid param of downUrl null!");
		}
		if (!FileUtil.isAbsolutePath(localSavePath)) {
			throw new IllegalArgumentException("Invalid param of localSavePath not a legal absolute path:" + localSavePath);
		}
		this.downUrl = downUrl;
		this.localSavePath = localSavePath;
		this.UIHandler = createJobHandler();
	}

	@Override
	public void startRecv() {
		// Clears the cancel flag, so a download restarted after stopRecv publishes progress again.
		super.init();
		// The fourth argument is a random long in the range 0 to 9999.
		ReturnMessage rm = FileTransportManager.instance().fsDownload(downUrl, null, this.localSavePath, (long) (Math.random() * 10000), this);
		if (rm.isSuccessFul()) {
			// The body is turned into a string before it is parsed, so any body type is accepted.
			recvTaskId = StringUtil.parseStringToInt(String.valueOf(rm.body));
			UIHandler.sendEmptyMessage(JobHandler.JOB_START);
			UmengUtil.record(MyApplication.getInstance(), "downloadfile", "success", "true");
		} else {
			UIHandler.sendEmptyMessage(JobHandler.JOB_ERROR);
			UmengUtil.record(MyApplication.getInstance(), "downloadfile", "othererrorreason", "true");
		}
	}

	@Override
	public void stopRecv() {
		// The cancel flag is set before the download is cancelled, so publishProgress drops any
		// report that still arrives after the stop.
		super.unInit();
		FileTransportManager.instance().cancelFSDownloadByTaskId(recvTaskId);
		UmengUtil.record(MyApplication.getInstance(), "downloadfile", "canceldownload", "true");
	}

	@Override
	public boolean isAlreadyReceived() {
		return FileUtil.fileExists(localSavePath);
	}

	@Override
	public boolean isReceiving() {
		// Counts as receiving while the manager still has a download callback registered under
		// this task id.
		FileTransportFS.FSDownloadCallBack callBack = FileTransportManager.instance().getFsDownloadTask(recvTaskId);
		return callBack != null;
	}

	@Override
	public String getFileLocalPath() {
		return localSavePath;
	}

	@Override
	public void callBack(long taskId, String downURL, String localSavePath, int result, int percent) {
		LogUtil.d(TAG, "downloadMedia->taskId = %d, result = %d, percent = %d", taskId, result, percent);
		// Result 0 sends JOB_SUCCEED at 100 percent and JOB_PROGRESS with the percent otherwise.
		// Any other result sends JOB_FAILED with the result as its payload.
		switch (result) {
			case 0: {
				if (percent >= 100) {
					UIHandler.sendEmptyMessage(JobHandler.JOB_SUCCEED);
				} else {
					UIHandler.obtainMessage(JobHandler.JOB_PROGRESS, percent).sendToTarget();
				}
			}
			break;
			default:
				UIHandler.obtainMessage(JobHandler.JOB_FAILED, result).sendToTarget();
		}
	}

	/**
	 * Each override publishes a pair of values and then calls super. The pair is the failure code
	 * and the percent: (0, 0) on start, (0, 100) on success, (0, percent) on progress and (code,
	 * 0) on failure.
	 */
	private JobHandler createJobHandler() {
		return new JobHandler() {
			@Override
			protected void start(Object object) {
				publishProgress(0, 0);
				super.start(object);
			}

			@Override
			protected void succeed(Object object) {
				publishProgress(0, 100);
				super.succeed(object);
			}

			@Override
			protected void failed(Object jObject) {
				// A failure payload that is not an Integer still reports code 1, so what is
				// nonzero for every failure.
				int failureCode = 1;
				if (jObject instanceof Integer) {
					failureCode = (Integer) jObject;
				}
				publishProgress(failureCode, 0);
				super.failed(jObject);
			}

			@Override
			protected void progress(Object jObject) {
				if (jObject instanceof Integer) {
					publishProgress(0, (Integer) jObject);
				} else {
					// A progress payload that is not an Integer publishes nothing, but it still
					// reaches super.progress.
					LogUtil.w(TAG, "jobHandler-progress->invalid param object %s", jObject);
				}
				super.progress(jObject);
			}
		};
	}
}

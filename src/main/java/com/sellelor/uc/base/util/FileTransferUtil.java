/*
 * Wraps the file transport manager so that JS bridge calls and native callers can upload images,
 * voice files and generic files, and download images by file id, with a cancelable waiting dialog
 * on screen. Each transfer method builds a transport callback, starts a task, records the returned
 * task id in progressList at 0, and shows a dialog whose cancel aborts that task. The transport
 * callback writes each reported percent into progressList. At 100 or on failure it dismisses the
 * dialog and posts the result through TimerUtil to the caller's success, fail or cancel handler.
 * One instance serves the whole process, so pDialog and progressList are shared by every task it
 * starts.
 */
package com.sellelor.uc.base.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.support.v4.util.LongSparseArray;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.BeeJSApi;
import com.sellelor.uc.activity.common.BeeJSApi.CallBackHolder;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS.FSDownloadCallBack;
import com.sellelor.uc.base.file.FileTransportFS.FSUploadCallBack_Ex;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.jsbridge.ApiErrorCode;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import it.sauronsoftware.base64.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 文件传输接口
 */
public class FileTransferUtil {
	private static final String TAG = FileTransferUtil.class.getSimpleName();
	/**
	 * Waiting dialog of the most recently started task. Each new start overwrites it, and
	 * dismissWaitDlg sets it back to null.
	 */
	private Dialog pDialog;

	/**
	 * Result codes used by uploadCommonFile: 0 with the server file id on success, 1 with an empty
	 * string on failure, 2 with an empty string when the user cancels the dialog.
	 */
	public interface FileTransferCallBack {
		void onResult(int result, String resultData);
	}

	/**
	 * Last reported percent per task id, set to 0 when a task starts and then updated by the
	 * callbacks. Entries are not removed here, so finished tasks keep their last value for
	 * getProgressPercent.
	 */
	private LongSparseArray<Integer> progressList = new LongSparseArray<Integer>();

	/**
	 * Holder idiom: the instance is created on first access to getInstance, and JVM class
	 * initialization makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		private static FileTransferUtil instance = new FileTransferUtil();
	}

	private FileTransferUtil() {
	}

	public static FileTransferUtil getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Starts an upload with a random second argument from 0 to 1000 and the value 8 passed as
	 * given. On success the code relies on rm.body being the new task id as a Long, which is then
	 * tracked and tied to a cancelable dialog. Cancelling cancels that task, shows a toast and
	 * calls the JS cancel handler with an empty string. If the start fails, a failure prompt is
	 * shown and the JS fail handler receives the UNKNOWN error string.
	 */
	private void fsUpload_Ex(final String localpath, final Context instance, final CallBackHolder jsCallbacks,
	                         FSUploadCallBack_Ex callBack) {
		/**region Task*/
		ReturnMessage rm = FileTransportManager.instance().fsUpload_Ex(localpath,
				Math.round(Math.random() * 1000),
				8,
				callBack);
		LogUtil.d(TAG, "do fsupload job task");
		if (rm.isSuccessFul()) {
			final long taskId = (Long) rm.body;
			progressList.put(taskId, 0);// 初始化为0
			LogUtil.d(TAG, "do fsupload succ");
			pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance,
					new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							LogUtil.i(TAG, "[FS] cancel this fsupload task");
							FileTransportManager.instance().cancelFSUploadByTaskId(taskId);
							PromptUtil.showToastMessage(
									instance.getString(R.string.uc_upload_task_cancel), instance, false);
							jsCallbacks.cancel.onCallBack("");
						}
					});
		} else {
			PromptUtil.showProgressResult(instance, instance.getString(R.string.uc_upload_file_failed), -1, null);
			jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
		}
	}

	/**
	 * Description: <br/>
	 * 异步图片上传接口 <br/>
	 */
	public void uploadJsApiFile(final String localpath, final Context instance, final CallBackHolder callBackHolder) {
		// The seven-argument callBack does nothing; all handling is in the overload that also
		// receives fid, the server-side file id.
		final FSUploadCallBack_Ex fsCallBack = new FSUploadCallBack_Ex() {
			public void callBack(final long taskId, String serverURL, String localSavePath, final int result, final int percent,
			                     final String downURL, String cvtDownloadURL) {
			}

			public void callBack(final long taskId, String serverURL, String localSavePath, final int result, final int percent,
			                     final String downURL, String cvtDownloadURL, String fid) {
				// result 0 carries progress: intermediate percents only update progressList, and
				// success is reported only once percent reaches 100 or more.
				if (result == 0) {
					final String serverId = fid;
					progressList.put(taskId, percent);
					if (percent >= 100) {
						LogUtil.d(TAG, "callBack->downURL = %s", downURL);
						dismissWaitDlg();
						TimerUtil.execute(new Runnable() {
							@Override
							public void run() {
								// Success payload is JSON of the form {"serverId": fid, "url":
								// downURL}. A JSONException is only printed, and whatever was put
								// before it is still sent.
								JSONObject obj = new JSONObject();
								try {
									obj.put("serverId", serverId);
									obj.put("url", downURL);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								String temp = !(obj instanceof JSONObject) ? obj.toString() : NBSJSONObjectInstrumentation.toString(
										(JSONObject) obj);
								callBackHolder.success.onCallBack(temp);
							}
						});
					}
				} else if (result == 1 && percent == 33) {
					// 网络异常
					TimerUtil.execute(new Runnable() {
						@Override
						public void run() {
							dismissWaitDlg();
							// The network-error branch requires both result 1 and percent 33. The
							// dialog is dismissed inside the posted task, after which pDialog is
							// null.
							PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 33, null);
							callBackHolder.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
						}
					});
				} else {
					// Every other outcome, including result 1 with any percent other than 33, is
					// reported as a generic failure with the UNKNOWN code.
					TimerUtil.execute(new Runnable() {
						@Override
						public void run() {
							dismissWaitDlg();
							PromptUtil.showProgressResult(instance,
									instance.getString(R.string.uc_upload_file_failed), -1, null);
							callBackHolder.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
						}
					});
				}
			}
		};
		// The callback is built first because fsUpload_Ex hands it to the manager when it starts
		// the task.
		fsUpload_Ex(localpath, instance, callBackHolder, fsCallBack);
	}

	/**
	 * 异步语音上传接口
	 */
	public void uploadVoiceApiFile(final String localPath, final Context instance, final CallBackHolder callBackHolder, final int duration) {
		LogUtil.d(TAG, "localPath: " + localPath);
		// Same flow as the image upload, but the success payload carries the recording's url,
		// duration and name instead of a server id.
		FSUploadCallBack_Ex callBack = new FSUploadCallBack_Ex() {
			public void callBack(final long taskId, String serverURL, String localSavePath, final int result, final int percent,
			                     final String downURL, String cvtDownloadURL) {
			}

			public void callBack(final long taskId, String serverURL, String localSavePath, final int result, final int percent,
			                     final String downURL, String cvtDownloadURL, String fid) {
				LogUtil.d(TAG, "upload voice callback execute.....");
				if (result == 0) {
					progressList.put(taskId, percent);// 记录进度值
					if (percent >= 100) {
						dismissWaitDlg();
						LogUtil.i(TAG, "callBack->downURL = " + downURL + ", localPath: " + localPath);
						// Takes the text between the last '/' and the first ".amr"; for example,
						// "/rec/abc.amr" gives "abc". localPath must contain ".amr" after its last
						// '/', otherwise substring throws.
						final String fileName = localPath.substring(localPath.lastIndexOf("/") + 1, localPath.indexOf(".amr"));
						TimerUtil.execute(new Runnable() {
							@Override
							public void run() {
								JSONObject obj = new JSONObject();
								try {
									obj.put("url", downURL);
									// duration is passed through unchanged from the caller of
									// uploadVoiceApiFile.
									obj.put("duration", duration);
									obj.put("name", fileName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								LogUtil.d(TAG, "voice record obj: " + (!(obj instanceof JSONObject) ? obj.toString() : NBSJSONObjectInstrumentation.toString((JSONObject) obj)));
								String temp = !(obj instanceof JSONObject) ? obj.toString() : NBSJSONObjectInstrumentation.toString(
										(JSONObject) obj);
								callBackHolder.success.onCallBack(temp);
							}
						});
					}
				} else if (result == 1 && percent == 33) {
					// 网络异常
					dismissWaitDlg();
					TimerUtil.execute(new Runnable() {
						@Override
						public void run() {
							dismissWaitDlg();
							PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 33, null);
							callBackHolder.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
						}
					});
				} else {
					TimerUtil.execute(new Runnable() {
						@Override
						public void run() {
							dismissWaitDlg();
							PromptUtil.showProgressResult(instance,
									instance.getString(R.string.uc_upload_file_failed), -1, null);
							callBackHolder.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
						}
					});
				}
			}
		};

		fsUpload_Ex(localPath, instance, callBackHolder, callBack);
	}

	/**
	 * Acts only on a dialog that is showing; a dialog that exists but is hidden keeps its
	 * reference.
	 */
	private void dismissWaitDlg() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	/**
	 * Description: <br/>
	 * fsDownload 图片提供异步下载接口<br/>
	 */
	public void downloadJsApiFile(String serverId, final Context instance, final CallBackHolder jsCallbacks) {
		// Resolves serverId to a download URL and derives the local cache path from that URL plus
		// the image type found in the id's decoded file name. If that file already exists, it
		// answers at once; otherwise it starts a download with the same dialog handling as the
		// uploads. An id that cannot be resolved fails with ERROR_FILE_ID.
		LogUtil.d(TAG, "serverId: " + serverId);
		/**region get download url*/
		ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(serverId);

		if (rm.isSuccessFul()) {
			final String downUrl = (String) rm.body;
			String fileName = parseFileNameByFid(serverId);
			String imgType = getImageType(fileName);
			String localSavePath = ImageUtil.getImageLocalPath(downUrl, imgType);
			if (FileUtil.fileExists(localSavePath)) {
				// A cache hit answers synchronously on the calling thread, with JSON built by
				// string concatenation, for example {"localPath":"/cache/x.jpg"}.
				jsCallbacks.success.onCallBack("{\"localPath\":\"" + localSavePath + "\"}");
				return;
			}
			/**region execute download task* */
			FSDownloadCallBack callBack = new FSDownloadCallBack() {
				// localSavePath here is the callback parameter, which shadows the outer variable,
				// so success reports the path the transport supplies.
				public void callBack(long taskId, String downURL, String localSavePath, final int result, final int percent) {
					if (result == 0) {
						final String localPath = localSavePath;
						progressList.put(taskId, percent);
						if (percent >= 100) {// 任务完成之后，关闭
							LogUtil.d(TAG, "callBack->downURL = %s", downURL);
							dismissWaitDlg();
							TimerUtil.execute(new Runnable() {
								@Override
								public void run() {
									jsCallbacks.success.onCallBack("{\"localPath\" :\"" + localPath
											+ "\"}");
								}
							});
						}
					} else if (result == 1 && percent == 33) {
						// 网络异常
						TimerUtil.execute(new Runnable() {
							@Override
							public void run() {
								dismissWaitDlg();
								PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 33, null);
								jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
							}
						});
					} else {
						TimerUtil.execute(new Runnable() {
							@Override
							public void run() {
								dismissWaitDlg();
								PromptUtil.showProgressResult(instance,
										instance.getString(R.string.uc_download_file_failed), -1, null);
								jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
							}
						});
					}
				}
			};

			/**region Task* */
			rm = FileTransportManager.instance().fsDownload(downUrl, null, localSavePath,
					(long) (Math.random() * 10000),
					callBack);
			// rm is reused for the download start. The random argument before the callback runs
			// from 0 to 9999, truncated by the cast rather than rounded.
			if (rm.isSuccessFul()) {
				final long taskId = (Long) rm.body;
				progressList.put(taskId, 0);// 初始化为0
				pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance,
						new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						LogUtil.i(TAG, "[FS] cancel this fsDownload  task");
						FileTransportManager.instance().cancelFSDownloadByTaskId(taskId);
						PromptUtil.showToastMessage(
								instance.getString(R.string.app_cancel_download_image_task), instance, false);
                        jsCallbacks.cancel.onCallBack("");
					}
				});
			} else {
				PromptUtil.showProgressResult(instance, instance.getString(R.string.uc_download_file_failed), -1,
						null);
				jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
			}

		} else {
			jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.ERROR_FILE_ID.getValue()));
		}

	}

	/**
	 * Description: <br/>
	 * 通用文件上传接口<br/>
	 */

	public void uploadCommonFile(final String localpath, final Context instance, final FileTransferCallBack fileTransferCallBack) {

		// Same upload sequence as fsUpload_Ex, written inline, but it reports through
		// FileTransferCallBack codes instead of JS handlers. The success value is the bare file
		// id, not JSON.
		FSUploadCallBack_Ex callBack = new FSUploadCallBack_Ex() {

			public void callBack(final long taskId, String serverURL, String localSavePath, final int result, final int percent,
			                     final String downURL, String cvtDownloadURL) {
			}

			public void callBack(final long taskId, String serverURL, String localSavePath, final int result, final int percent,
			                     final String downURL, String cvtDownloadURL, String fid) {
				if (result == 0) {
					final String serverId = fid;

					progressList.put(taskId, percent);// 记录进度值
					if (percent >= 100) {// 任务完成之后，关闭 progressDialog
						LogUtil.d(TAG, "callBack->downURL = %s", downURL);
						dismissWaitDlg();

						TimerUtil.execute(new Runnable() {
							@Override
							public void run() {
								fileTransferCallBack.onResult(0, serverId);
							}
						});

					}
				} else if (result == 1 && percent == 33) {
					// 网络异常
					TimerUtil.execute(new Runnable() {
						@Override
						public void run() {
							dismissWaitDlg();
							PromptUtil.showProgressResult(instance,
									instance.getString(R.string.common_network_error_msg), 33, null);
							fileTransferCallBack.onResult(1, "");
						}
					});
				} else {
					TimerUtil.execute(new Runnable() {
						@Override
						public void run() {
							dismissWaitDlg();
							PromptUtil.showProgressResult(instance,
									instance.getString(R.string.uc_upload_file_failed), -1, null);
							//文件上传失败
							fileTransferCallBack.onResult(1, "");
						}
					});
				}
			}
		};
		ReturnMessage rm = FileTransportManager.instance().fsUpload_Ex(localpath,
				Math.round(Math.random() * 1000),
				8,
				callBack);

		if (rm.isSuccessFul()) {
			final long taskId = (Long) rm.body;
			progressList.put(taskId, 0);// 初始化为0
			pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance,
					new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							LogUtil.i(TAG, "[FS] cancel this fsupload task");
							FileTransportManager.instance().cancelFSUploadByTaskId(taskId);
							PromptUtil.showToastMessage(
									instance.getString(R.string.app_cancel_upload_image_task), instance, false);
							// Cancel reports code 2, which callers can tell apart from failure
							// code 1.
							fileTransferCallBack.onResult(2, "");
						}
					});
		} else {
			PromptUtil.showProgressResult(instance, instance.getString(R.string.uc_upload_file_failed), -1, null);
			fileTransferCallBack.onResult(1, "");
		}
	}

	/**
	 * Description: <br/>
	 * 从文件的fid获取文件名<br/>
	 */
	public String parseFileNameByFid(String fid) {
		// Base64-decodes the id as UTF-8 and returns the text between the last '/' and the first
		// "^^^"; for example, a decoded "dir/photo.jpg^^^x" gives "photo.jpg". A null or empty id
		// returns null rather than the empty default. A decoded string without "^^^" after its
		// last '/' makes substring throw.
		String result = "";
		if (fid != null && !fid.isEmpty()) {
			// 解码
			String originalDecoded = Base64.decode(fid, "UTF-8");
			LogUtil.d(TAG, "original String: " + originalDecoded);
			result = originalDecoded.substring(originalDecoded.lastIndexOf("/") + 1, originalDecoded.indexOf("^^^"));
		} else {
			LogUtil.e(TAG, "fid is null");
			return null;
		}
		return result;
	}

	/**
	 * Null or empty input gives null. "a.png" gives ".png", but "a.jpg.png" gives ".jpg" because
	 * ".jpg" is checked first, and names with neither extension default to ".jpg".
	 */
	public String getImageType(String file) {
		if (file == null || file.isEmpty()) {
			return null;
		}
		String imgType = "";
		if (file.contains(".jpg")) {
			imgType = ".jpg";
		} else if (file.contains(".png")) {
			imgType = ".png";
		} else {
			// 默认为jpg
			imgType = ".jpg";
		}
		return imgType;
	}

	/**
	 * Description: <br/>
	 * 根据任务id获取下载或上传的百分比<br/>
	 *
	 * @param taskId
	 * @return
	 */
	public int getProgressPercent(Long taskId) {
		// indexOfKey separates an unknown task from one stored at 0, and unknown ids give -1. The
		// Long argument is unboxed, so a null taskId throws.
		if (progressList.indexOfKey(taskId) >= 0) {
			return progressList.get(taskId);
		} else {
			return -1;
		}
	}

}

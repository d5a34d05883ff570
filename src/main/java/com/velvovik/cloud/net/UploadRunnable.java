/*
 * Uploads one queued file to a cloud mount in byte ranges and records its progress in a
 * content-provider row. run() first asks the engine to add the file; a state of 1 means no bytes
 * need sending. Otherwise upload_init opens a session on the assigned server and upload_req asks
 * where to resume. The loop then sends chunks through upload_part, each with its own CRC32, and
 * upload_finish is polled until the server reports completion. The server and session fields are
 * shared by every upload_* helper, so upload_init must succeed before the others are called.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.net.NetConnection;
import com.velvovik.library.net.NetRunnable;
import com.velvovik.library.net.RequestMethod;
import com.velvovik.library.transinterface.INotifyManager;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.URLEncoder;
import com.velvovik.library.util.Util;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Runs as a NetRunnable; equality and hashing depend only on the queue row id, so two runnables
 * for the same row compare equal.
 */
@NBSInstrumented
public class UploadRunnable extends NetRunnable {

	/**
	 * Both sizes set the chunk length, the read buffer length and the mark limit used to rewind a
	 * chunk.
	 */
	private static final int MOBILE_RANG_SIZE = 1024 * 128; // 128K
	private static final int WIFI_RANG_SIZE = 1024 * 1024;//1M
	/**
	 * Chosen at the start of run() from whether the network is Wi-Fi.
	 */
	private int mRangeSize;             //chunk size for the current network

	private static final String LOG_TAG = "UploadRunnable";

	private static final String URL_UPLOAD_INIT = "/upload_init";
	private static final String URL_UPLOAD_PART = "/upload_part";
	private static final String URL_UPLOAD_FINISH = "/upload_finish";
	private static final String URL_UPLOAD_REQ = "/upload_req";
	private static final String URL_UPLOAD_ABORT = "/upload_abort";
	/**
	 * Base URL taken from addFile and replaced by upload_server after 5xx replies; session is set
	 * only when upload_init gets a 200.
	 */
	String server = "";
	String session = "";
	Context mContext;
	FileSyncDBItemInfo mInfo;

	/**
	 * Created lazily by getUploadHttpClient and reused for every chunk of this runnable.
	 */
	private OkHttpClient mUploadHttpClient;

	public UploadRunnable(Context c, FileSyncDBItemInfo info) {
		mContext = c;
		mInfo = info;
		DebugFlag.logInfo(LOG_TAG, "info is:" + mInfo.toString());
	}

	@Override
	public void run() {
		String md5;
		String fileName;
		long fileSize;
		int reqindex = 0;
		BufferedInputStream bis = null;
		InputStream fi = null;
		boolean isMobileSaved = false;
		boolean preCheckOk = false;
		try {

			if (Util.isNetworkWifi(CustomApplication.getInstance())) {
				mRangeSize = WIFI_RANG_SIZE;
			} else {
				mRangeSize = MOBILE_RANG_SIZE;
			}
			fileName = mInfo.mFileName;
			md5 = mInfo.mfilehash;
			fileSize = mInfo.mTotalBytes;
			// Row for this queue item; every progress, status and error update below goes to it.
			Uri uri = Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + mInfo.mId);
			ContentValues data = new ContentValues();
			data.put("total", fileSize);
			CustomApplication.getInstance().getContentResolver().update(uri, data, null, null);
			// Computed once and passed again on every retry that calls addFile or upload_init.
			boolean isUpdate = FileDataBaseManager.getInstance().isFileUpdate(mInfo.mMountId, mInfo.mServerPath);

			FileOperationData fileData = YKHttpEngine.getInstance().addFile(isUpdate, mInfo.mMountId, mInfo.mServerPath, md5, fileSize, mInfo.mCreateDateline, mInfo.mDialogId);
			// A null result or a non-200 code ends in the catch below, which marks the item as an
			// error; a non-blank server message is saved on the row first.
			if (fileData == null) {
				throw new Exception();
			} else {
				if (fileData.getCode() != 200) {
					if (!TextUtils.isEmpty(fileData.getErrnoMsg().trim())) {
						data.put("error_description", fileData.getErrnoMsg());
						CustomApplication.getInstance().getContentResolver().update(uri, data, null, null);
					}
					throw new Exception();
				}
			}
			if (fileData.getState() == 1) {
				preCheckOk = true;
			}

			if (!preCheckOk) {
				server = fileData.getServer();
				// upload_init returns 200 or 202 or throws; on 202 both the chunk loop and the
				// finish polling are skipped.
				int code = upload_init(isUpdate, fileData.getHash(), fileName, mInfo.mServerPath, md5, fileSize, mInfo.mMountId);
				long seekIndex = 0;
				if (code == 200) {

					data.clear();

					data.put("status", 3);
					data.put("upload_server", server);
					data.put("upload_session", session);
					CustomApplication.getInstance().getContentResolver().update(uri, data, null, null);

					String filePath = Uri.parse(mInfo.mUri).getPath();

					File mobileFile = new File(filePath);
					// When the local file is gone, local data is reverted from the server's record
					// unless the lookup returned 40402, and the queue item is deleted without an
					// error.
					if (!mobileFile.exists()) {
						FileData fileSearchData = YKHttpEngine.getInstance().getFileInfoSync(mInfo.mServerPath, mInfo.mMountId, "");
						if (fileSearchData.getCode() != 40402) {
							FileDataBaseManager.getInstance().revertData(fileSearchData);
						}
						NetManager.getInstance().deleteNetItem(mContext, mInfo.mId);
						return;
					}

					// The resume offset stays 0 when the request fails or its response is not a
					// number.
					Bundle bundle = upload_req();
					if (bundle.getInt("code") == 200) {
						String reqMsg = bundle.getString("response");
						try {
							reqindex = Integer.parseInt(reqMsg);
						} catch (NumberFormatException e) {
							DebugFlag.logException(LOG_TAG, "req NumberFormatException");
						}
					}

					// Tells the finally block that streams may now be open and must be closed.
					isMobileSaved = true;
					if (URLUtil.isFileUrl(mInfo.mUri)) {
						String localPath = Uri.parse(mInfo.mUri).getPath();
						fi = new FileInputStream(localPath);
					} else {
						fi = Util.getSysInputStream(this.mContext, Uri.parse(mInfo.mUri));
						if (fi == null) {
							fi = mContext.getContentResolver().openInputStream(Uri.parse(mInfo.mUri));
						}
					}
					bis = new BufferedInputStream(fi);

					long currentIndex = 0;
					long until;
					// Chunk counter only; for example a resume offset of 3145728 with 1M chunks
					// gives 3.
					if (reqindex == 0) {
						currentIndex = 0;
					} else {
						currentIndex = reqindex / mRangeSize;
					}
					long rangeLen = mRangeSize;
					// Byte offset of the chunk being sent; the stream sits at the mark, at this
					// offset, before each read.
					long rangeStart = reqindex;
					CRC32 crc32 = new CRC32();
					int bufr;
					byte[] buffer = new byte[mRangeSize];
					byte[] buff = null;

					// Skips to the resume offset, then marks so that reset() returns to the start
					// of the chunk about to be read; a read takes at most mRangeSize bytes, so the
					// mark stays valid.
					if (reqindex > 0) {
						skipFully(bis, reqindex);
					}
					bis.mark(mRangeSize);
					while ((bufr = bis.read(buffer)) != -1) {

						// Blocks here while paused; an interrupt is swallowed and ends the wait.
						mPauseLock.lock();
						try {
							while (isPaused) {
								mUnpaused.await();
							}
						} catch (InterruptedException ie) {
						} finally {
							mPauseLock.unlock();
						}

						// upload_abort tells the server and marks the item canceled; the catch
						// then returns because isStop() is true.
						if (isStop()) {
							upload_abort();
							throw new Exception();
						}

						// This is the inclusive last byte of the bytes just read. For example, a full
						// 1M chunk read at 2097152 gives the range "2097152-3145727".
						until = rangeStart + bufr - 1;
						long crc = 0;

						// A short final chunk already ends at its last byte read. Only a file that
						// grew after it was queued reads past fileSize; then the range and the CRC
						// stop at fileSize - 1.
						if (until >= fileSize) {
							until = fileSize - 1;
							int lengthEnd = (int) (fileSize - rangeStart);
							buff = new byte[lengthEnd];
							System.arraycopy(buffer, 0, buff, 0, lengthEnd);
							crc32.update(buff);
							crc = crc32.getValue();
						} else {
							crc32.update(buffer, 0, bufr);
							crc = crc32.getValue();
						}

						// Cleared so each chunk's CRC covers only that chunk.
						crc32.reset();
						String range = rangeStart + "-" + until;

						Bundle part_bundle = upload_part(range, buffer, bufr, crc);

						int partCode = part_bundle.getInt("code");

						// Moves the mark and rangeStart past the accepted chunk; the row's
						// "current" holds the last byte sent.
						if (partCode == 200) {
							bis.mark(mRangeSize);
							currentIndex++;
							rangeStart = until + 1;
							data.clear();
							data.put("current", until);
							data.put("status", 3);
							CustomApplication.getInstance().getContentResolver().update(uri, data, null, null);
							System.gc();
							continue;
						}

						else if (partCode == 202) {
							break;
						}

						else if (partCode == 409) {
							String msg = part_bundle.getString("response");
							JSONObject jo = NBSJSONObjectInstrumentation.init(msg);
							String expect = jo.optString("expect");
							seekIndex = Long.parseLong(expect);
							currentIndex = seekIndex / rangeLen;
							bis.reset();
							skipFully(bis, seekIndex - rangeStart);
							bis.mark(mRangeSize);
							rangeStart = seekIndex;
							continue;
						}

						else if (partCode >= 500) {
							upload_server(isUpdate, fileSize, mInfo.mServerPath, md5);
							bis.reset();
							continue;
						} else if (partCode == 401) {
							upload_init(isUpdate, fileData.getHash(), fileName, mInfo.mServerPath, md5, fileSize, mInfo.mMountId);
							bis.reset();
							continue;
						} else {
							throw new Exception();
						}
					}

				}

				// Polls upload_finish every 3 seconds while it answers 202; any code other than
				// 200 or 202 makes upload_check throw.
				if (code != 202) {
					do {
						code = upload_check();
						if (code == 200) {
							break;
						}
						Thread.sleep(3000);

					} while (code == 202);
				}

				CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mInfo.mMountId);
				// The notify runs only for mounts with a nonzero ent id whose type is not 20, and
				// it asks the database again whether the file counts as an update.
				if (compareMount.getEntId() != 0 && compareMount.getType() != 20) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("mount_id", mInfo.mMountId);
					params.put("hash", fileData.getHash());
					params.put("filename", mInfo.mFileName);
					params.put("filename_to", "");
					params.put("filehash", mInfo.mfilehash);
					params.put("filesize", fileSize);
					params.put("dir", 0);
					params.put("check_permission", "1");
					params.put("type", FileDataBaseManager.getInstance().isFileUpdate(mInfo.mMountId, mInfo.mServerPath) ? "update" : "add");
					INotifyManager.getInstance().notify("file", new Gson().toJson(params));
				}

			}

			// Reached by both the skip path and the transfer path, with the hash from the first
			// addFile call.
			NetManager.getInstance().setItemSuccess(mContext, mInfo.mId, fileSize, fileData.getHash());
			String tempPath = Uri.parse(mInfo.mUri).getPath();

			// Copies the local file, encrypted, to the cache path keyed by the file's hash.
			CacheEncryptHelper.getInstance().encrypt(new File(tempPath), new File(YKConfig.getLocalFilePath(mInfo.mfilehash)));

			// The completion broadcast is sent only when mSync is 0.
			if (mInfo.mSync == 0) {
				Intent intent = UIConstant.createUploadComplete(mInfo);
				CustomApplication.getInstance().sendBroadcast(intent);
			}

		} catch (Exception e) {
			// A stopped run returns here without marking the item as an error.
			if (this.isStop()) {
				return;
			}
			NetManager.getInstance().setItemError(mContext, mInfo.mId);
		} finally {
			// On the skip path no stream was opened, so both are still null and nothing is closed.
			if (isMobileSaved || preCheckOk) {
				try {
					if (fi != null) fi.close();
					if (bis != null) bis.close();
				} catch (IOException e) {
					;
				}
			}
			System.gc();
		}
	}

	/**
	 * Turns an upload_finish reply into 200 or 202, or throws so that run() marks the item as an
	 * error.
	 */
	private int upload_check() throws Exception {
		Bundle bundle = upload_finish();
		int code = bundle.getInt("code");
		if (code == 200 || code == 202) {
			return code;
		} else {
			throw new Exception();
		}
	}

	/**
	 * skip() may return 0 before the end of the stream. Reading one byte tells a stall from the
	 * end: a byte read counts as one skipped, and -1 throws. For example, n=5 with skip returning
	 * 3 leaves n=2 for the next pass. A count of zero or less does nothing.
	 */
	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() == -1) {
					throw new IOException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
	 * Replaces only the server URL; the session is kept.
	 */
	private void upload_server(boolean isUpdate, long fileSize, String path, String md5) {
		FileOperationData fileData = YKHttpEngine.getInstance().addFile(isUpdate, mInfo.mMountId, path, md5, fileSize, mInfo.mCreateDateline, mInfo.mDialogId);
		server = fileData.getServer();
	}

	/**
	 * A 200 stores the session from the JSON body and a 202 is returned unchanged. A code below
	 * 500 throws; 500 or above fetches a new server and calls upload_init again.
	 */
	private int upload_init(boolean isUpdate, String hash, String fileName, String path, String md5, long fileSize, int mountId) throws Exception {

		String url = server + URL_UPLOAD_INIT;

		HashMap<String, String> header = new HashMap<String, String>();
		header.put("x-gk-upload-pathhash", hash);
		header.put("x-gk-upload-filename", URLEncoder.encodeUTF8(fileName));
		header.put("x-gk-upload-filehash", md5);
		header.put("x-gk-upload-filesize", String.valueOf(fileSize));
		header.put("x-gk-upload-mountid", String.valueOf(mountId));
		header.put("x-gk-token", YKHttpEngine.getInstance().getToken());

		Bundle bundle = NetConnection.sendRequest(url, RequestMethod.POST, null, header);

		int code = bundle.getInt("code");
		if (code == 200) {
			String msg = bundle.getString("response");
			JSONObject jo = NBSJSONObjectInstrumentation.init(msg);
			session = jo.optString("session");
		} else if (code == 202) {
			;
		} else {
			if (bundle.getInt("code") < 500) {
				throw new Exception();
			}
			upload_server(isUpdate, fileSize, path, md5);
			code = upload_init(isUpdate, hash, fileName, path, md5, fileSize, mountId);
		}
		return code;
	}

	/**
	 * Sends only the first length bytes of buffer as a PUT with the session, the range and the CRC
	 * in headers. On any exception the bundle comes back empty.
	 */
	private Bundle upload_part(String range, byte[] buffer, int length, long crc32) {

		Bundle bundle = new Bundle();
		String url = server + URL_UPLOAD_PART;
		try {
			Headers.Builder headerBuider = new Headers.Builder();
			headerBuider.add("Connection", "Keep-Alive");
			headerBuider.add("x-gk-upload-session", session);
			headerBuider.add("x-gk-upload-range", range);
			headerBuider.add("x-gk-upload-crc", String.valueOf(crc32));
			Request.Builder builder = new Request.Builder();
			RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), buffer, 0, length);
			Request request = builder.url(url).put(requestBody).headers(headerBuider.build()).build();
			Response response = getUploadHttpClient().newCall(request).execute();
			bundle.putInt("code", response.code());
			bundle.putString("response", response.body().string());
			response.body().close();
		} catch (Exception e) {
			DebugFlag.logNet(LOG_TAG, "upload_part(): Exception is: " + e.toString());
		}
		return bundle;
	}

	/**
	 * One client per runnable, shared by every chunk request.
	 */
	private OkHttpClient getUploadHttpClient() {
		if (mUploadHttpClient == null) {
			mUploadHttpClient = NetConnection.getOkHttpClient();
		}
		return mUploadHttpClient;
	}

	/**
	 * The result code is read by upload_check: 200 means done and 202 means poll again.
	 */
	private Bundle upload_finish() {
		String url = server + URL_UPLOAD_FINISH;
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("x-gk-upload-session", session);
		return NetConnection.sendRequest(url, RequestMethod.POST, null, header);
	}

	/**
	 * The response body is expected to be the resume offset as a decimal string.
	 */
	private Bundle upload_req() {
		String url = server + URL_UPLOAD_REQ;
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("x-gk-upload-session", session);
		return NetConnection.sendRequest(url, RequestMethod.GET, null, header);
	}

	/**
	 * Besides telling the server, this marks the queue item canceled, whatever the server's reply.
	 */
	public void upload_abort() {
		String url = server + URL_UPLOAD_ABORT;
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("x-gk-upload-session", session);
		NetConnection.sendRequest(url, RequestMethod.POST, null, header);
		NetManager.getInstance().setItemCanceled(mContext, mInfo.mId);
	}

	/**
	 * The row id is cast to int, consistent with equals, which compares the same id.
	 */
	@Override
	public int hashCode() {
		return (int) this.mInfo.mId;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof UploadRunnable) && (this.mInfo.mId == ((UploadRunnable) o).mInfo.mId);
	}

	/**
	 * The same queue row id that equals and hashCode use.
	 */
	@Override
	public long getRunnableId() {
		return mInfo.mId;
	}
}

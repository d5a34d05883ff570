/*
 * Connects JavaScript API calls to APIMessageSender. Each send method builds the content, starts
 * the send and then shows a waiting dialog; its callbacks dismiss the dialog and answer the
 * JavaScript success or fail callback inside a runnable passed to TimerUtil. A separate upload
 * path starts a raw file upload under a random key and records each task's last reported percent
 * in progressList, which getProgressPercent reads back. A single shared instance is obtained
 * through getInstance.
 */
package com.sellelor.uc.base.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.io.File;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.BeeJSApi;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.jsbridge.ApiErrorCode;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;

public class ApiMessageSenderUtil {

    private static final String TAG = ApiMessageSenderUtil.class.getSimpleName();
    /**
     * Holds the most recently shown waiting dialog; each send method overwrites it.
     */
    private Dialog pDialog;
    /**
     * Maps an upload task id to its last reported percent. Entries are not removed in this class,
     * so a finished task keeps returning its last value.
     */
    private LongSparseArray<Integer> progressList = new LongSparseArray<Integer>();

    private ApiMessageSenderUtil() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static ApiMessageSenderUtil instance = new ApiMessageSenderUtil();
    }

    public static ApiMessageSenderUtil getInstance() {
        return SingletonHolder.instance;
    }

    public ReturnMessage upload(String filePath) {
        Log.e(TAG, "upload file " + filePath);
        // The task key is a random whole number from 0 to 1000 inclusive.
        ReturnMessage rm = FileTransportManager.instance().fsUpload(filePath, (long) Math.round(Math.random() * 1000), 8, new FileTransportFS.FSUploadCallBack() {

            @Override
            public void callBack(long taskId, String serverURL, String localSavePath, int result, int percent,
                    String downURL, String cvtDownloadURL) {
                Log.e(TAG, "upload callBack  precent =" + percent + " url = " + downURL);
                // Each progress callback overwrites the stored percent for its task.
                progressList.put(taskId, percent);
            }
        });
        if (rm.isSuccessFul()) {
            // On success the body is the task id; seeding it with 0 makes getProgressPercent
            // return 0 instead of -1 until the first callback arrives.
            Long taskID = (Long) rm.body;
            progressList.put(taskID, 0);
        }

        return rm;
    }

    public void sendApiTextMessage(final String text, final Context instance, final BeeJSApi.CallBackHolder jsCallbacks, final int appId) {
        APIMessageSender sender = new APIMessageSender(instance);
        // A one-element array lets the anonymous callbacks, which may only capture final locals,
        // see the dialog that is assigned after the send call returns.
        final Dialog[] dialog = new Dialog[1];
        // The boolean result is not used; outcomes are handled only in the listener.
        sender.sendApiTextMsg(appId, text, new APIMessageSender.IMessageSendState() {

            @Override
            public void onStart(long key) {
                Log.d(TAG, "start sending msg with key " + key);
            }

            @Override
            public void onFail(final long key) {
                Log.d(TAG, "send msg failed with key " + key);
                // Dialog and JavaScript callback work is handed to TimerUtil instead of being done
                // directly on the thread that reports the failure.
                TimerUtil.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Clearing the reference means a later completion finds no dialog to
                        // dismiss.
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            dialog[0].dismiss();
                            dialog[0] = null;
                        }
                        // Every failure reaches JavaScript as the UNKNOWN error code, whatever its
                        // cause.
                        jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
                    }

                });
            }

            @Override
            public void onSuccess(final long key) {
                Log.d(TAG, "send msg success with key " + key);
                TimerUtil.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            dialog[0].dismiss();
                            dialog[0] = null;
                        }
                        // Success is answered with an empty string.
                        jsCallbacks.success.onCallBack("");
                    }

                });

            }

            @Override
            public void onPercent(int result, int percent) {
            }
        });
        // The dialog is shown only after the send has started, and both pDialog and dialog[0]
        // refer to it. Its cancel listener is empty, so cancelling the dialog leaves the send
        // running and the JavaScript callback still fires later.
        pDialog = dialog[0] = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    public void sendApiImageMessage(final String path, final Context instance, final BeeJSApi.CallBackHolder jsCallbacks, final int appId) {
        APIMessageSender sender = new APIMessageSender(instance);
        final Dialog[] dialog = new Dialog[1];
        APIImageContent content = new APIImageContent();
        // mediaId starts as the local path; APIMessageSender uploads that file and then replaces
        // it with the server fid.
        content.mediaId = path;
        content.detailType = (byte) APIFileDetailType.FSType.getValue();
        // The thumbnail is made from the local file and embedded as base64 in the message, so it
        // travels with the message rather than through the upload.
        content.mediaThumb = ImageUtil.convertThumbToBase64Data(ImageUtil.generateImgThumb(path));
        // The callbacks behave as in sendApiTextMessage: they dismiss the same way and give the
        // same JavaScript answers.
        sender.sendApiImageMsg(appId, content, new APIMessageSender.IMessageSendState() {

            @Override
            public void onStart(long key) {
                Log.d(TAG, "start sending msg with key " + key);
            }

            @Override
            public void onFail(final long key) {
                Log.d(TAG, "send msg failed with key " + key);
                TimerUtil.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            dialog[0].dismiss();
                            dialog[0] = null;
                        }
                        jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
                    }

                });
            }

            @Override
            public void onSuccess(final long key) {
                Log.d(TAG, "send msg success with key " + key);
                TimerUtil.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            dialog[0].dismiss();
                            dialog[0] = null;
                        }
                        jsCallbacks.success.onCallBack("");
                    }

                });
            }

            @Override
            public void onPercent(int result, int percent) {
                if (result == 0) {
                    percent = (int) (percent * 0.9);
                }
            }
        });
        pDialog = dialog[0] = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    public void sendApiFileMessage(final String path, final Context instance, final BeeJSApi.CallBackHolder jsCallbacks, final int appId) {
        APIMessageSender sender = new APIMessageSender(instance);
        final Dialog[] dialog = new Dialog[1];
        APIFileContent content = new APIFileContent();
        // The file name is set to the base name of the path passed in.
        content.fileName = new File(path).getName();
        content.mediaId = path;
        // FSType is set before the upload as well; APIMessageSender sets it again once the fid is
        // known.
        content.detailType = (byte) APIFileDetailType.FSType.getValue();
        // The callbacks behave as in sendApiTextMessage and sendApiImageMessage.
        sender.sendApiFileMsg(appId, content, new APIMessageSender.IMessageSendState() {

            @Override
            public void onStart(long key) {
                Log.d(TAG, "start sending msg with key " + key);
            }

            @Override
            public void onFail(final long key) {
                Log.d(TAG, "send msg failed with key " + key);
                TimerUtil.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            dialog[0].dismiss();
                            dialog[0] = null;
                        }
                        jsCallbacks.fail.onCallBack(BeeJSApi.errorString(ApiErrorCode.UNKNOWN.getValue()));
                    }

                });
            }

            @Override
            public void onSuccess(final long key) {
                Log.d(TAG, "send msg success with key " + key);
                TimerUtil.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            dialog[0].dismiss();
                            dialog[0] = null;
                        }
                        jsCallbacks.success.onCallBack("");
                    }

                });

            }

            @Override
            public void onPercent(int result, int percent) {
                if (result == 0) {
                    percent = (int) (percent * 0.9);
                }
            }
        });
        // The dialog is shown after the send starts, as in the other send methods.
        pDialog = dialog[0] = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * Returns -1 for a task not started through upload. indexOfKey is checked first because get
     * returns null for a missing key, and unboxing that to int would throw.
     */
    public int getProgressPercent(Long taskId) {
        int index = progressList.indexOfKey(taskId);
        if (index >= 0) {
            return progressList.get(taskId);
        }
        else {
            return -1;
        }
    }
}

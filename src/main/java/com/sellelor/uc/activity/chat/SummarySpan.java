/*
 * Makes a link span for a document that opens the document when clicked, downloading it first if
 * it is not yet cached. show builds a cache path from the key generateMD5 derives from the URL
 * plus the lowercased format, and opens an existing file directly. Otherwise it starts a download
 * with this span as callback and shows a cancellable progress dialog. The callback closes that
 * dialog and either opens the file or reports the error code. The context and dialog fields are
 * shared between show and the callback, so show must run first.
 */
package com.sellelor.uc.activity.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.style.URLSpan;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class SummarySpan extends URLSpan implements FileTransportFS.FSDownloadCallBack {

    private static final String TAG = "SummarySpan";
    private DocumentInfo summary;
    private Context context;
    private Dialog dialog;

    public SummarySpan(DocumentInfo summary) {
        super(summary.url);
        this.summary = summary;
    }

    @Override
    public void onClick(View widget) {
        NBSActionInstrumentation.onClickEventEnter(widget, this);
        Context context = widget.getContext();
        show(context, summary);

        LogUtil.d(TAG, "onClick->summary: %s", summary);
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void callBack(long taskId, String downURL, final String localSavePath, final int result, int percent) {
        LogUtil.d(TAG, "downloadMedia->taskId = %d, result = %d, percent = %d", taskId, result, percent);
        switch (result) {
            case 0:// 成功
                if (percent >= 100) {
                    TimerUtil.execute(new Runnable() {
                        public void run() {
                            closeDialog();
                            FileUtil.showFileViewIntent(context, localSavePath, summary.getMimeType());
                        }
                    });
                }
                break;
            default:// 下载失败
                TimerUtil.execute(new Runnable() {
                    public void run() {
                        closeDialog();
                        ErrorHandler.handleErrorCode(context, result, null);
                    }
                });
                break;
        }
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show(Context context, DocumentInfo summary) {
        this.context = context;
        this.summary = summary;

        // A pdf document always maps to the document directory, the URL's generated key and
        // ".pdf", so a second click on the same URL opens the cached file without downloading.
        String localSavePath = Configuration.getDocumentDirectoryPath() + UniqueKeyUtil.generateMD5(summary.url) + "."
                + summary.getFormatLowerCase();

        if (FileUtil.fileExists(localSavePath)) {
            FileUtil.showFileViewIntent(context, localSavePath, summary.getMimeType());
        } else {
            downloadSummary(context, summary, localSavePath);
        }
    }

    private void downloadSummary(Context context, DocumentInfo summary, String localSavePath) {
        // The task id passed in is a random number from 0 to 9999. The id later used for
        // cancelling is the one returned in rm.body.
        ReturnMessage rm = FileTransportManager.instance().fsDownload(summary.url, null, localSavePath,
                (long) (Math.random() * 10000), this);

        if (!rm.isSuccessFul()) {
            ErrorHandler.handleErrorCode(context, rm.errorCode, null);
            return;
        }

        final int taskId = StringUtil.parseStringToInt(String.valueOf(rm.body));

        // The dialog is stored so the callback can close it, and cancelling it stops the download
        // by the returned task id.
        dialog = PromptUtil.showProgressMessage(
                context.getString(R.string.common_waiting_msg),
                context, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        FileTransportManager.instance().cancelFSDownloadByTaskId(taskId);
                        LogUtil.d(TAG, "onCancel->summary download task has been canceled");
                    }
                });
    }
}

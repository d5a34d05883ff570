/*
 * Adapts a file-transport download callback into the UI-facing DownloadCallBack. callBack sorts
 * each report into progress or a final result, and both paths post to the main thread before
 * reaching uiListener. The first final result delivered calls clear, which removes the task from
 * FileTransportManager and drops uiListener and localKey, so any later report only logs a warning.
 */
package com.sellelor.base.file;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.base.log.LogUtil;

public class InternalDownloadListener implements FileTransportFS.FSDownloadCallBack, DownloadCallBack {
	
	private static final String TAG="InternalDownloadListener";
    private long taskId;
    private Object localKey;
    /**
     * Last progress value seen. Only onPercentCallBack writes it, so a failure code never lands
     * here.
     */
    private transient int percent;
    private  DownloadCallBack uiListener;

    public InternalDownloadListener(long taskId, Object localKey, DownloadCallBack uiListener) {
        this.taskId = taskId;
        this.localKey = localKey;
        this.uiListener = uiListener;
    }


    @Override
    public void callBack(long taskId, String downURL, String localSavePath,
            int result, int precent) {
        if (0 == result) {// 有百分比，且传输成功
            // A successful report below 100 is progress; 100 or above ends the transfer and passes
            // result, which is 0 here.
            if (precent < 100) {
                onPercentCallBack(localKey, precent);
            } else {
                onResultCallBack(localKey, downURL, localSavePath, result);
            }
        } else {// 返回失败
            LogUtil.w(TAG,"callBack->taskId = %d, downUrl =%s, localSavePath = %s, result = %d, precent = %d", taskId, downURL, localSavePath, result, precent);
            onResultCallBack(localKey, downURL, localSavePath, precent);// precent保存失败码
        }
    }

    public Object getLocalKey() {
        return localKey;
    }

    public int getPercent() {
        return percent;
    }

    public long getTaskId() {
        return taskId;
    }

    public DownloadCallBack getUiListener() {
        return uiListener;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Runs on the main thread after the result is handed on. Progress posts queued before it still
     * reach uiListener; those queued after it find null and only log.
     */
    private void clear() {
    	// 清理下载任务与回调
        FileTransportManager.instance().removeFsDownloadTask(taskId);
        uiListener = null;
        localKey = null;
    }

    @Override
    public void onResultCallBack(final Object localKey, final String downURL,
            final String localSavePath, final int result) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            public void run() {
                if (null == uiListener) {
                	LogUtil.w(TAG,"result call failed, unexpected uiListener null");
                } else {
                    uiListener.onResultCallBack(localKey, downURL, localSavePath,
                            result);
                    clear();// 回调结果后, 清理资源.
                }
            }
        });

    }

    @Override
    public void onPercentCallBack(final Object localKey, final int percent) {
        // Stored on the calling thread before posting, so getPercent reflects the newest report
        // even before the main thread delivers it.
        this.percent = percent;
        MainThreadUtil.runOnMainThread(new Runnable() {
            public void run() {
                if (null == uiListener) {
                	LogUtil.w(TAG,"percent callback failed, unexpected uiListener null");
                } else 
                uiListener.onPercentCallBack(localKey, percent);
            }
        });
    }
}

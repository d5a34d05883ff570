/*
 * Adapts a file-transport upload callback into the UI-facing UploadCallBack. callBack treats a
 * successful report below 100 as progress. A final success is checked for an empty download URL,
 * given a thumbnail URL when it is an image lacking one, and has its URL-to-path pair saved with
 * UrlPathHelper before the result is posted. Every delivery runs on the main thread, and the first
 * delivered result calls clear, which removes the task from FileTransportManager and nulls
 * uiListener, so later reports only log.
 */
package com.sellelor.base.file;

import android.net.Uri;
import android.text.TextUtils;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.log.LogUtil;

public class InternalUploadListener implements FileTransportFS.FSUploadCallBack, UploadCallBack {
	private static final String TAG = InternalUploadListener.class.getSimpleName();
    private long taskId;
    private Object uploadKey;
    private UploadCallBack uiListener;

    public InternalUploadListener(long taskId, Object uploadKey, UploadCallBack uiListener) {
        this.taskId = taskId;
        this.uploadKey = uploadKey;
        this.uiListener = uiListener;
    }


    @Override
    public void callBack(long taskId, String upLoadUrl, String localPath,
            int result, int percent, String downURL, String cvtDownloadURL, String fid) {
    	LogUtil.d(TAG, "callBack->taskId = %d, result = %d, percent = %d, downURL = %s, localPath = %s",
    			taskId, result, percent, downURL, localPath);
        if (0 == result) {// 有百分比，且传输成功
            if (percent < 100) {
                onPercentCallBack(uploadKey, percent);
            } else {
            	LogUtil.i(TAG, "callBack->downURL = %s", downURL);
            	result = TextUtils.isEmpty(downURL) ? 1 : result;//下载地址为空时服务端返回错误码会是0，这里需要特殊处理，把错误码改成1
            	// 图片文件且无缩略图地址时，根据下载地址生成缩略图地址
            	cvtDownloadURL = TextUtils.isEmpty(cvtDownloadURL) && MediaType.isImageFileType(localPath) 
            			? generateThumbUrl(downURL) : cvtDownloadURL;
            	// Runs regardless of the rewrite above, so the mapping is saved even when result
            	// has just been turned into 1.
            	UrlPathHelper.saveUrlPath(downURL, localPath);
                onResultCallBack(uploadKey, localPath, result, downURL, cvtDownloadURL, fid);
            }
        } else {
            LogUtil.w(TAG,"callBack->taskId = %d, downUrl =%s, localSavePath = %s, result = %d, precent = %d", taskId, downURL, localPath, result, percent);
            // Failed uploads skip UrlPathHelper and thumbnail generation, passing the transport's
            // URLs through unchanged.
            onResultCallBack(uploadKey, localPath, percent, downURL, cvtDownloadURL, fid);// precent保存失败码
        }
    }

    public Object getLocalKey() {
        return uploadKey;
    }

    public long getTaskId() {
        return taskId;
    }

    public UploadCallBack getUiListener() {
        return uiListener;
    }

    private void clear() {
    	// 清理上传任务与回调
    	FileTransportManager.instance().removeFsUploadTask(taskId);
        uiListener = null;
        uploadKey = null;
        LogUtil.d(TAG, "clear->");
    }
    
    private static String generateThumbUrl(String downUrl) {
    	Uri uri = Uri.parse(downUrl);
    	String cvtUrl = null;
    	// Checked first because getQueryParameter throws UnsupportedOperationException on an
    	// opaque URI.
    	if (uri.isHierarchical()) {
    		String cvtParam = uri.getQueryParameter("cvt");// 已存在cvt参数则无需再添加
    		if (TextUtils.isEmpty(cvtParam)) {
    			if (TextUtils.isEmpty(uri.getQuery())) {
    				if (!downUrl.endsWith("?")) {
    					downUrl = downUrl + "?";
    				}
    			} else if (!downUrl.endsWith("&")) {
        			downUrl = downUrl + "&";
        		}
    			cvtUrl = downUrl + "cvt=1";
    		} else {
    			cvtUrl = downUrl;
    		}
    	}
    	return cvtUrl;
    }

    @Override
    public void onResultCallBack(final Object localKey, final String localSavePath,
            final int result, final String downURL, final String cvtDownloadURL, final String fid) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            public void run() {
                if (null == uiListener) {
                	LogUtil.w(TAG,"result call failed, unexpected uiListener null");
                } else {
                    uiListener.onResultCallBack(uploadKey, localSavePath, result, downURL,
                    		cvtDownloadURL, fid);
                    clear();// 回调结果后, 清理资源.
                }
            }
        });

    }

    @Override
    public void onPercentCallBack(final Object localKey, final int percent) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            public void run() {
                if (null == uiListener) {
                	LogUtil.w(TAG,"percent callback failed, unexpected uiListener null");
                } else uiListener.onPercentCallBack(localKey, percent);
            }
        });
    }


}

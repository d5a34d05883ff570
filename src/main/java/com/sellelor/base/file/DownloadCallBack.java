package com.sellelor.base.file;

/**
 * 文件下载回调，均在主线程回调
 */
public interface DownloadCallBack {

    /**
     * 下载结束
     *
     * @param localKey 下载任务的本地标识
     * @param result 0为成功，其他为失败码
     */
    void onResultCallBack(Object localKey, String downURL, String localSavePath, int result);

    /**
     * 下载进度
     */
    void onPercentCallBack(Object localKey, int percent);
}

package com.sellelor.base.file;

/**
 * 文件上传回调，均在主线程回调
 */
public interface UploadCallBack {

    /**
     * 上传结束
     *
     * @param localKey 上传任务的本地标识
     * @param result 0为成功，其他为失败码
     */
    void onResultCallBack(Object localKey, String localSavePath, int result, String downURL,
            String cvtDownloadURL, String fid);

    /**
     * 上传进度
     */
    void onPercentCallBack(Object localKey, int percent);
}

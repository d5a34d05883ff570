package com.sellelor.base.touchgallery.TouchView;

/**
 * 图片下载完成监听
 */
public interface OnDownLoadOverListener {

    /**
     * @param url       下载地址
     * @param localPath 保存的本地路径
     */
    void notifyDownLoadOver(String url, String localPath);
}

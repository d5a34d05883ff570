package com.sellelor.base.local;

/**
 * 文件服务图片下载器
 */
public interface FSDownloader {

    /**
     * 下载文件并保存到saveFileName
     *
     * @return 0为成功，1为失败
     */
    int download(String urlString, String saveFileName);

    /**
     * 设置允许下载的单个文件最大字节数
     */
    void updateMaxFileSize(long maxFileSize);
}

/*
 * Plain holder for the outcome of a pre-preview check: a status code, an error message and the
 * file, all public and mutable.
 */
package com.velvovik.yunku.embed.manager;

import com.velvovik.cloud.data.FileData;

/**
 * 预览前校验的结果：状态码、错误信息与文件
 */
public class PreviewData {

    public int code;
    public String errorMessage;
    public FileData fileData;

    public PreviewData(int code, String errorMessage, FileData fileData) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.fileData = fileData;
    }
}

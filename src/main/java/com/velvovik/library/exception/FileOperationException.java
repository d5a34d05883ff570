/*
 * Adds no state; both constructors pass straight through to GKException's matching constructors.
 */
package com.velvovik.library.exception;

/**
 * 文件打开、复制等本地操作失败
 */
public class FileOperationException extends GKException {

    public FileOperationException(String description) {
        super(description);
    }

    public FileOperationException(int errorCode) {
        super(errorCode);
    }
}

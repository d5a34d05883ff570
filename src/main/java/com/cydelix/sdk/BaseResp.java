/*
 * SDK result holding a success flag, error code, message and typed payload, all set by the
 * constructor. There are no setters. Unlike BaseResponse, success is an explicit boolean rather
 * than derived from the code.
 */
package com.cydelix.sdk;

/**
 * SDK接口的返回结果
 */
public class BaseResp<T> {
    private boolean result;
    private int errorCode;
    private String errorMessage;
    private T data;

    public BaseResp(boolean result, int errorCode, String errorMessage, T data) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public boolean getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}

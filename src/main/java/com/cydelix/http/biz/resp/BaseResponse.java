/*
 * Envelope the converter fills from each wrapped reply. isSuccess compares status with 0, and a
 * reply with no status key leaves the int at 0, so it counts as success.
 */
package com.cydelix.http.biz.resp;

/**
 * 会议服务器的统一返回：status为0表示成功，result为数据
 */
public class BaseResponse<T> {
    private int status;
    private String message;
    private T result;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return status == 0;
    }
}

/*
 * Envelope a handler returns to the page: a result code, an optional message and typed data,
 * created only through the static factories. Gson serialises the three named fields. complete
 * stays on the Java side and tells BridgeWebView whether the page may drop its callback.
 */
package com.jallerex.attendance.sdk.jsbridge;

import com.google.gson.annotations.SerializedName;

/**
 * 回传给H5的结果:result 0成功 1失败 2取消 3处理中 4不支持
 */
public class JsonResult<T> {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int CANCEL = 2;
    public static final int REQUEST = 3;
    public static final int UN_SUPPORT = 4;

    @SerializedName("result")
    private int result;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private T data;
    /**
     * 为false时H5保留回调,可以多次收到结果
     */
    private transient boolean complete = true;

    private JsonResult(int result, String message, T data, boolean complete) {
        this.result = result;
        this.message = message;
        this.data = data;
        this.complete = complete;
    }

    public static <T> JsonResult<T> success(T data) {
        return new JsonResult<>(SUCCESS, null, data, true);
    }

    public static <T> JsonResult<T> success(T data, boolean complete) {
        return new JsonResult<>(SUCCESS, null, data, complete);
    }

    public static <T> JsonResult<T> failed(String message) {
        return new JsonResult<>(FAILED, message, null, true);
    }

    public static <T> JsonResult<T> cancel(String message) {
        return new JsonResult<>(CANCEL, message, null, true);
    }

    /**
     * 已开始处理(如图片上传中),之后还会回传结果
     */
    public static <T> JsonResult<T> request() {
        // The only factory that leaves complete false: a handler can send this first and then a
        // final success or failure to the same callback, which is removed at that point.
        return new JsonResult<>(REQUEST, null, null, false);
    }

    public static <T> JsonResult<T> unSupport() {
        return new JsonResult<>(UN_SUPPORT, null, null, true);
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isComplete() {
        return complete;
    }
}

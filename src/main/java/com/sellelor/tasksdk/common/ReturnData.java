/*
 * Wraps a service result as a numeric code, a message, a request id, a timestamp and an array
 * payload. Single-object constructors and setData box the object into a one-element array, and
 * getData reads element 0 back. Code 0 counts as OK, and code 604 counts as success with empty
 * data.
 */
package com.sellelor.tasksdk.common;

import com.sellelor.base.util.StrUtil;

import java.lang.reflect.Array;

public class ReturnData<T> {
    private int code;           // 错误码
    private String message;     // 错误描述
    private String requestId;   // 响应请求id
    private long timestamp;     // 时间戳
    /**
     * Null when there is no payload. Single-object setters build a one-element array, while
     * setMultiData stores the caller's array reference as given.
     */
    private T[] data;           // 返回的数据

    public ReturnData() {
        this.code = 0;
    }

    public ReturnData(int code) {
        this.code = code;
    }

    public ReturnData(int code, String message, T obj) {
        this.code = code;
        this.message = message;
        data = makeArray(obj);
    }

    // 创建T类型的数组
    @SuppressWarnings("unchecked")
    private T[] makeArray(T obj) {
        T[] data;
        if (obj == null) {
            data = null;
        } else {
            // The element type is obj's runtime class, not T, so passing an Integer where T is
            // Number yields an Integer[] of length 1.
            data = (T[]) Array.newInstance(obj.getClass(), 1);
            data[0] = obj;
        }
        return data;
    }

    public ReturnData(int code, T obj) {
        this.code = code;
        data = makeArray(obj);
    }

    public int getCode() {
        return code;
    }

    public ReturnData<T> setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ReturnData<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public T[] getMultiData() {
        return data;
    }

    public ReturnData<T> setMultiData(T... data) {
        this.data = data;
        return this;
    }

    public T getData() {
        return data != null && data.length > 0 ? data[0] : null;
    }

    public T getData(int pos) {
        // Returns null for a null or empty array and for any pos at or past the end, e.g. pos 2 on
        // a two-element array.
        return data != null && data.length > 0 && pos < data.length ? data[pos] : null;
    }

    public ReturnData<T> setData(T obj) {
        data = makeArray(obj);
        return this;
    }

    public boolean isOK() {
        return code == 0;
    }

    public boolean isSuccess() {
        return code == 0 || code == 604;
    }

    // 是否为空数据（data字段为空）
    public boolean isEmpty() {
        // Decided by the code alone and data is not inspected, so a 604 result that carries data
        // still reports empty. Code 604 also passes isSuccess but not isOK.
        return code == 604 ? true : false;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ReturnData<T> setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ReturnData<T> setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public String toString() {
        String printData = null;
        if (data != null && data.length > 0) {
            // Only the first element is printed, passed through StrUtil.subString with bounds 0
            // and 500. requestId, timestamp and any further elements are left out.
            printData = data[0].toString();
            printData = StrUtil.subString(printData, 0, 500);
        }
        return "ReturnData{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + printData +
                '}';
    }
}

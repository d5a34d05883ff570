/*
 * Holds a call's result: an integer code where 0 means success, an optional message, a request id,
 * a timestamp and a payload kept as an array. Single values passed to the constructors or to
 * setData go through makeArray into a one-element array, so getData and getMultiData read the same
 * storage, and each setter returns this for chaining.
 */
package com.sellelor.base.local;

import com.sellelor.base.util.StrUtil;

import java.lang.reflect.Array;

public class ReturnData<T> {
	private int code;// 0成功，其它错误
	private String message;// 消息
	private T[] data;
	private String requestId;
	private long timestamp;

	public ReturnData() {
		this.code = 0;
	}

	public ReturnData(int code) {
		this.code = code;
	}

	public ReturnData(int code, String message, T t) {
		this.code = code;
		this.message = message;
		this.data = makeArray(t);
	}

	/**
	 * Types the array by the value's runtime class, so passing an Integer 5 yields an Integer[] of
	 * length 1; null gives a null array, not an empty one.
	 */
	private T[] makeArray(T t) {
		if (t == null) return null;
		T[] ta = (T[]) Array.newInstance(t.getClass(), 1);
		ta[0] = t;
		return ta;
	}

	public ReturnData(int code, T t) {
		this.code = code;
		this.data = makeArray(t);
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

	public ReturnData<T> setMultiData(T... t) {
		this.data = t;
		return this;
	}
	
	public T getData() {
		return data != null && data.length > 0 ? data[0] : null;
	}
	
	/**
	 * Gives null for an index at or past the end, as well as for a null or empty payload.
	 */
	public T getData(int idx) {
    return data != null && data.length > 0 && idx < data.length ? data[idx] : null;
  }

	public ReturnData<T> setData(T t) {
		this.data = makeArray(t);
		return this;
	}

	public boolean isSuccess() {
		return code == 0;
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
		return "ReturnData{" +
				"code=" + code +
				", message='" + message + '\'' +
				", data=" + (data != null && data.length > 0 ? StrUtil.subString(data[0].toString(), 0, 500) : null) +
				'}';
	}
}

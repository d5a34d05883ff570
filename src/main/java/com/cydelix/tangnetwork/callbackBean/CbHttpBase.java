/*
 * Base for HTTP callback data. onGetResponseString stores the raw response, reads its integer
 * status and records an error code and message when HttpErrorCode does not count that status as
 * success. Subclasses call super first, then parse their own data and may check isSuccess.
 * getMethodName returns the simple class name, which serves as the broadcast name.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.HttpErrorCode;

import org.json.JSONObject;

/**
 * 一次HTTP请求的回调数据基类：保存服务端返回和错误码，按类名广播
 */
public abstract class CbHttpBase {
    public static final String tag = "CbHttpBase";

    /**
     * isSuccess is true only while this is 0.
     */
    private int errorCode = 0;
    private String errorMsg = "";
    private String responseString;

    /**
     * 默认只解析返回的status，子类按需解析result
     */
    public void onGetResponseString(String responseString) throws Exception {
        this.responseString = responseString;
        // A response that is not JSON or has no integer status throws here, after responseString
        // has already been stored and with the error code unchanged.
        JSONObject json = new JSONObject(responseString);
        int status = json.getInt("status");
        if (!HttpErrorCode.isSuccess(status)) {
            initError(status);
        }
    }

    public void initError(int errorCode) {
        initError(errorCode, HttpErrorCode.getErrorMessage(errorCode));
    }

    public void initError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg != null ? errorMsg : "";
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 服务端返回的原始内容，请求失败时为null
     */
    public String getResponseString() {
        return responseString;
    }

    /**
     * 广播的名称，监听者按"on"+名称接收
     */
    public String getMethodName() {
        return getClass().getSimpleName();
    }
}

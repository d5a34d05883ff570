/*
 * Defines the status codes and turns a code into display text; isSuccess treats only 0 as success.
 */
package com.cydelix.tangnetwork.http;

import android.content.Context;

/**
 * 服务端和本地的错误码：0成功，1001请求失败，1002解析失败，1004入会串错误
 */
public class HttpErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERROR_REQUEST = 1001;
    public static final int ERROR_PARSE = 1002;
    public static final int ERROR_CALLSTRING = 1004;

    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in; a null argument stores
        // null.
        sContext = context != null ? context.getApplicationContext() : null;
    }

    public static boolean isSuccess(int status) {
        return status == SUCCESS;
    }

    public static String getErrorMessage(int errorCode) {
        // Success maps to an empty message; a code without its own case, ERROR_CALLSTRING
        // included, falls to the default, so 1004 gives "错误码：1004".
        switch (errorCode) {
            case SUCCESS:
                return "";
            case ERROR_REQUEST:
                return "网络请求失败";
            case ERROR_PARSE:
                return "数据解析失败";
            default:
                return "错误码：" + errorCode;
        }
    }
}

/*
 * Error codes the bridge reports to web pages. Each constant carries the integer returned by
 * getValue(): -1 for UNKNOWN and 10001 to 10006 for the rest.
 */
package com.sellelor.uc.jsbridge;

/**
 * 网页接口的错误码
 */
public enum ApiErrorCode {
    UNKNOWN(-1),
    INVALID_APP_TOKEN(10001),
    INVALID_JSON(10002),
    INVALID_PARMETER(10003),
    NETWORK_ERROR(10004),
    ERROR_FILE_PATH(10005),
    ERROR_FILE_ID(10006);

    private final int value;

    ApiErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

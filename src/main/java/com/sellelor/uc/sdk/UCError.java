/*
 * Converts a numeric server error into an ErrCode and a short English message for login callbacks.
 */
package com.sellelor.uc.sdk;

/**
 * <strong>Functions：</strong> UC错误码封装
 */

public class UCError {
    public enum ErrCode {
        ERR_LOGIN_EMPTY_PARAM,
        ERR_LOGIN_ERROR_PARAM,
        ERR_INVALID_USER_ID,
        ERR_INVALID_USER_TOKEN,
        ERR_SERVER_ERR
    }

    private ErrCode errCode;
    private String error;

    /**
     * Several codes can map to one ErrCode; for example, 10101 and 20104 both give
     * ERR_INVALID_USER_ID. Any other number returns an instance whose code and message are both
     * null.
     */
    public static UCError create(int errNo) {
        UCError error = new UCError();
        switch (errNo) {
            case 90001:
            case 90004:
                error.errCode = ErrCode.ERR_SERVER_ERR;
                error.error = "server wrong";
                break;
            case 10101:
            case 20104:
                error.errCode = ErrCode.ERR_INVALID_USER_ID;
                error.error = "invalid user account";
                break;
            case 90003:
                error.errCode = ErrCode.ERR_INVALID_USER_TOKEN;
                error.error = "invalid user token";
                break;
            case 10137:
                error.errCode = ErrCode.ERR_LOGIN_EMPTY_PARAM;
                error.error = "user id or user token cannot be empty";
                break;
        }
        return error;
    }

    public ErrCode getErrCode() {
        return errCode;
    }

    public String getError() {
        return error;
    }
}

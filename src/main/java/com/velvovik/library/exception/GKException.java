/*
 * Checked exception with an optional numeric code. The int constructor builds the message "error
 * code:N", and the string constructor leaves the code at 0.
 */
package com.velvovik.library.exception;

public class GKException extends Exception {

    private int mErrorCode;

    public GKException(String description) {
        super(description);
    }

    public GKException(int errorCode) {
        super("error code:" + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}

/*
 * A result holder carrying an error code, an optional message, a body and a spare other field.
 * Code 0 counts as success, so the no-argument constructor gives a successful result with no body.
 * isValid also requires a non-null body, and each code-taking constructor funnels into the
 * three-argument one, which logs the code and body.
 */
package com.sellelor.uc.base.common;

import com.sellelor.uc.base.log.LogUtil;

public class ReturnMessage
{

    public ReturnMessage()
    {
    }

    public ReturnMessage(int errorCode)
    {
        this(errorCode, null, null);
    }

    public ReturnMessage(int errorCode, String errorMessage)
    {
        this(errorCode, errorMessage, null);
    }

    public ReturnMessage(int errorCode, String errorMessage, Object body)
    {
        this();
        LogUtil.v("ReturnMessage", "constructor->errorCode = %d, body = %s", errorCode, body);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.body = body;
    }

    public int errorCode;

    public String errorMessage;

    public boolean isSuccessFul()
    {
        return errorCode == 0;
    }

    public boolean isValid()
    {
        // A successful result with a null body, such as new ReturnMessage(0), is successful but
        // not valid.
        return isSuccessFul() && body != null;
    }

    public Object body;

    public Object other;

    @Override
    public String toString()
    {
        return "ReturnMessage [errorCode=" + errorCode +
                ", errorMessage=" + errorMessage +
                ", body=" + body + "]";
    }

}

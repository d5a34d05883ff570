/*
 * Turns a login reply into a RespLogin. HttpBaseData.parseJsonString splits out the status and
 * result; the status becomes returnCode and the raw text is kept in resultString. Only a status of
 * 0 has its result parsed into LoginData, and the setters at the end write straight into that
 * LoginData.
 */
package com.cydelix.tangnetwork.http.resp;

import com.cydelix.tangnetwork.http.HttpBaseData;
import com.cydelix.tangnetwork.http.resp.bean.LoginData;

import org.json.JSONException;

public class RespLogin {
    private int returnCode;
    private String resultString;
    private String errorMsg;
    private LoginData contents = new LoginData();

    /**
     * Returns null when HttpBaseData yields null. For a non-zero status the object still comes
     * back, with contents left as the empty LoginData from the field initializer.
     */
    public static RespLogin parseJsonString(String jsonString) throws JSONException {

        RespLogin returnData = null;

        HttpBaseData myData = HttpBaseData.parseJsonString(jsonString);
        if (myData == null) {
            returnData = null;
        } else {

            returnData = new RespLogin();

            returnData.returnCode = myData.status;
            returnData.resultString = jsonString;

            if (myData.status == 0) {
                returnData.contents = LoginData.parseJsonString(myData.result);
            }
        }

        return returnData;
    }

    /**
     * Null is swapped for an empty LoginData so that setIconUrl and setUserName, which dereference
     * contents, do not fail after this call.
     */
    public void setContents(LoginData contents)
    {
        if (contents == null)
        {
            this.contents = new LoginData();
        }
        else
        {
            this.contents = contents;
        }
    }

    public LoginData getContents()
    {
        return this.contents;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getResultString() {
        return resultString;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setIconUrl(String url){
        contents.setIcon_url(url);
    }

    public void setUserName(String name){
        contents.setUserName(name);
    }
}

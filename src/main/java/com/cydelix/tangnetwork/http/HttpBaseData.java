/*
 * Parses the outer server response into a status code and the raw text of result, and leaves
 * parsing result itself to the caller.
 */
package com.cydelix.tangnetwork.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回的外层：{"status":0,"result":...}，result保留为原始文本
 */
public class HttpBaseData {
    public int status;
    public String result;

    public static HttpBaseData parseJsonString(String jsonString) throws JSONException {
        if (jsonString == null || jsonString.length() == 0) {
            return null;
        }
        JSONObject json = new JSONObject(jsonString);
        HttpBaseData data = new HttpBaseData();
        // A response with no status key gets ERROR_PARSE, 1002.
        data.status = json.optInt("status", HttpErrorCode.ERROR_PARSE);
        Object result = json.opt("result");
        // An absent or JSON-null result gives null; any other value is kept as text, e.g. a result
        // of {"a":1} gives the string {"a":1}, and 5 gives "5".
        data.result = (result == null || result == JSONObject.NULL) ? null : result.toString();
        return data;
    }
}

/*
 * A JSON request whose body is either a JSONObject or a JSONArray, held as a plain Object.
 * getParamsStr serialises it with toString for the POST body or the query string. The two
 * constructors that take a header map always use POST, and only the object form can answer
 * containsParam.
 */
package com.sellelor.tasksdk.net;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * uc json请求
 */
public class UCJSONRequest extends UCRequest
{
    private static final String TAG = "UCJSONRequest";
    
    /**
     * Typed as Object so one field can hold either the JSONObject or the JSONArray form.
     */
    protected Object params;
    
    /**
     * Constructor
     */
    public UCJSONRequest(String url, JSONObject params, String method)
    {
        super();
        this.params = params;
        this.url = url;
        this.method = method;
        this.paramType = REQUEST_PARAMTYPE_JSON;
    }
    
    /**
     * The method is always POST when a header map is given.
     */
    public UCJSONRequest(String url, JSONObject params, Map<String, String> headerInfo) {
        super();
        this.params = params;
        this.url = url;
        this.headerList = headerInfo;
        this.method = HTTP_METHOD_POST;
        this.paramType = REQUEST_PARAMTYPE_JSON;
    }

    /**
     * With an array body, containsParam is always false, because only JSONObject keys are checked.
     */
    public UCJSONRequest(String url, JSONArray params, Map<String, String> headerInfo) {
        this.params = params;
        this.url = url;
        this.headerList = headerInfo;
        this.method = HTTP_METHOD_POST;
        this.paramType = REQUEST_PARAMTYPE_JSON;
    }
    @Override
    public boolean containsParam(String name)
    {
        // Key matching is exact, and an array body always gives false.
        return (params != null && name != null && params instanceof JSONObject && ((JSONObject)params)
            .has(name));
    }
    
    @Override
    public void clearSessionParam()
    {
        if (params != null)
        {
        }
    }
    
    @Override
    public String getParamsStr()
    {
        // A null body gives an empty string, so a GET URL ends in "?" and a POST sends zero bytes.
        return (params != null ? params.toString() : "");
    }
    
    @Override
    public void setCommonParams()
    {
        if (params == null)
        {
            // A missing body becomes an empty object, which serialises as "{}".
            params = new JSONObject();
        }
    }
    
    @Override
    public String toString()
    {
        String paramStr = null;
        if (params != null)
        {
            // A null body is logged as the text "null".
            paramStr = params.toString();
        }
        return "UCJSONRequest{" + "url=" + url + "\n method=" + method
            + ", resendTimes = " + resendTimes + "\n params:" + paramStr + "}";
    }
    
}

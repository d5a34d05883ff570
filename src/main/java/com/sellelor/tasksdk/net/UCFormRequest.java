/*
 * A form request whose parameters are a list of name-value pairs. For the wire, they are
 * URL-encoded as UTF-8 into a body or query string. For logs, toString renders them unencoded with
 * password-like names removed.
 */
package com.sellelor.tasksdk.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * uc表单请求
 */
public class UCFormRequest extends UCRequest
{
    /**
     * log tag
     */
    protected static final String TAG = "UCFormRequest";
    
    protected List<NameValuePair> params;
    
    /**
     * Constructor
     */
    public UCFormRequest(String url, List<NameValuePair> params, String method)
    {
        // The caller's list is stored by reference, so later changes to it change what this
        // request sends.
        this.params = params;
        this.url = url;
        this.method = method;
        this.paramType = REQUEST_PARAMTYPE_FORM;
    }
    
    /**
     * @return the params
     */
    public List<NameValuePair> getParams()
    {
        return params;
    }
    
    /**
     * @param params the params to set
     */
    public void setParams(List<NameValuePair> params)
    {
        this.params = params;
    }
    
    @Override
    public boolean containsParam(String name) {
        // False for a null list or name; otherwise names match ignoring case.
        return (params != null && name != null && ParameterUtil.contains(params, name));
    }
    
    @Override
    public void clearSessionParam() {
        if (params != null) {
        }
    }
    
    @Override
    public String getParamsStr()
    {
        // Example: [(q,"a b"),(n,"1")] becomes "q=a+b&n=1".
        return ParameterUtil.format(params, "UTF-8");
    }
    
    @Override
    public String toString()
    {
        // Password-like parameters are left out of the logged text.
        String paramStr = ParameterUtil.getParamsStr(params);
        return "UCFormRequest{" + "url=" + url + "\n method=" + method
            + ", resendTimes = " + resendTimes + "\n params:" + paramStr + "}";
    }
    
    @Override
    public void setCommonParams()
    {
        // Makes sure the list exists before sending; a request built with null params then has an
        // empty list.
        if (params == null) {
            params = new ArrayList<NameValuePair>(2);
        }
        
    }
    
}

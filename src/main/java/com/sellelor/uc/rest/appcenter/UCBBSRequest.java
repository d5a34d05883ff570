/*
 * Describes one HTTP call whose own parameters are either a list of form pairs or a JSON object,
 * depending on which constructor built it, plus a separate list of common pairs taken from the
 * logged-in user. setCommonParams must run before getURL for those pairs to reach the query
 * string, and clearSessionParam strips the user and session entries again. getURL always puts the
 * common pairs in the query and adds the request's own pairs there only when the method is not
 * POST.
 */
package com.sellelor.uc.rest.appcenter;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.ParameterUtil;
import com.sellelor.uc.rest.UCRequest;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONObject;

@NBSInstrumented
public class UCBBSRequest extends UCRequest
{
    protected static final String TAG = "UCBBSRequest";
    
    public static final int VERSION = 5;
    
    protected List<NameValuePair> params;
    
    /**
     * Filled only by setCommonParams, and each call appends another set of five pairs without
     * removing earlier ones, so repeated calls leave duplicates.
     */
    protected List<NameValuePair> commonParams;
    
    protected JSONObject jsonParams;
    
    public UCBBSRequest(String url, List<NameValuePair> params, String method)
    {
        this.params = params;
        this.url = url;
        this.method = method;
        // form parameters
        this.paramType = 0;
    }
    
    public UCBBSRequest(String url, JSONObject params, String method)
    {
        this.jsonParams = params;
        this.url = url;
        this.method = method;
        // JSON parameters
        this.paramType = 1;
    }
    
    public List<NameValuePair> getParams()
    {
        return params;
    }
    
    public void setParams(List<NameValuePair> params)
    {
        this.params = params;
    }
    
    /**
     * Looks first in the pairs or JSON object that match the request's type, then falls back to
     * the common pairs, so a key present only there still counts.
     */
    public boolean containsParam(String key)
    {
        if (null == key)
        {
            return false;
        }
        if (isFormParamType())
        {
            if (ParameterUtil.contains(params, key))
            {
                return true;
            }
        }
        else if (isJSONParamType())
        {
            if (ParameterUtil.contains(jsonParams, key))
            {
                return true;
            }
        }
        return ParameterUtil.contains(commonParams, key);
    }
    
    public void clearSessionParam()
    {
        if (null != commonParams)
        {
            // Removal goes through the iterator so the list can shrink during the loop without a
            // ConcurrentModificationException.
            Iterator<NameValuePair> it = commonParams.iterator();
            while (it.hasNext())
            {
                NameValuePair param = it.next();
                if ("user_id".equals(param.getName())
                    || "session_id".equals(param.getName()))
                {
                    it.remove();
                }
            }
        }
    }
    
    public String getParamsStr()
    {
        if (isJSONParamType())
        {
            // A JSON request with no object yields an empty string rather than null.
            return null != jsonParams ? NBSJSONObjectInstrumentation.toString(jsonParams) : "";
        }
        else
        {
            // Any type other than JSON is form-encoded as UTF-8.
            return ParameterUtil.format(params, "UTF-8");
        }
    }
    
    public String getCommonParamsStr()
    {
        return null != commonParams ? ParameterUtil.format(commonParams, "UTF-8") : "";
    }
    
    public String toString()
    {
        String paramsStr = "";
        if (isJSONParamType())
        {
            paramsStr = ParameterUtil.getParamsStr(jsonParams);
        }
        else
        {
            paramsStr = ParameterUtil.getParamsStr(params);
        }
        String commParamsStr = ParameterUtil.getParamsStr(commonParams);
        return (isJSONParamType() ? "UCJSONRequest" : "UCFormRequest") + "{ url=" + url + "\n method=" + method
            + ", resendTimes = " + resendTimes + "\n params:" + paramsStr + "\n commonParams:" + commParamsStr + "}";
    }
    
    public void setCommonParams()
    {
        if (null == commonParams)
        {
            // The list is created even when no user is logged in, so in that case it exists but
            // stays empty.
            commonParams = new ArrayList<NameValuePair>(5);
        }
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        if (null == user)
        {
            LogUtil.w(TAG, "setCommonParams->invalid current user null");
            return;
        }
        commonParams.add(new NameValuePair("v", String.valueOf(VERSION)));
        commonParams.add(new NameValuePair("user_id", String.valueOf(user.userID)));
        commonParams.add(new NameValuePair("session_id", String.valueOf(user.loginSessionID)));
        commonParams.add(new NameValuePair("client_type", "android"));
        commonParams.add(new NameValuePair("lang", MyApplication.getInstance().lang));
    }
    
    public URL getURL()
        throws MalformedURLException
    {
        String result = getUrl() + "?" + getCommonParamsStr();
        if (!this.isPostMethod())
        {
            result += "&" + getParamsStr();
        }
        return new URL(result);
    }
}

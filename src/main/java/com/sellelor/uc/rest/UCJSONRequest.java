/*
 * Holds a request whose parameters are a single JSON object, marked as JSON type through paramType
 * 1. setCommonParams writes the logged-in user's userId and sessionId keys into that object unless
 * notSetSessionId is true. clearSessionParam removes only the sessionId key. getParamsStr and
 * toString serialise the object through an instrumentation helper. The object is kept by
 * reference, so these calls edit the caller's JSONObject directly.
 */
package com.sellelor.uc.rest;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON类型参数的请求
 */
@NBSInstrumented
public class UCJSONRequest extends UCRequest
{
    /** 日志标签 */
    private static final String TAG = "UCJSONRequest";

    /** http请求参数 */
    protected JSONObject params;

    /**
     * When true, setCommonParams adds neither userId nor sessionId; it starts false, so both are
     * added unless setNotSetSessionId(true) is called before setCommonParams.
     */
    private boolean notSetSessionId;

    /**
     * ucrequest构造函数
     * 
     * @param httpUrl 接口url
     * @param params http参数列表
     * @param method http请求方法，如：GET、POST
     */
    public UCJSONRequest(String httpUrl, JSONObject params, String method)
    {
        this.params = params;
        this.url = httpUrl;
        this.method = method;
        this.paramType = 1;
    }

    public JSONObject getParams()
    {
        return params;
    }

    public void setParams(JSONObject params)
    {
        this.params = params;
    }

    @Override
    public boolean containsParam(String key)
    {
        if (this.params != null && key != null)
        {
            return this.params.has(key);
        }
        else
        {
            return false;
        }
    }

    @Override
    public void clearSessionParam()
    {
        if (this.params != null)
        {
            // Only sessionId is removed; userId stays in the object.
            this.params.remove("sessionId");
        }
    }

    @Override
    public String getParamsStr()
    {
        String paramStr = "";
        if (this.params != null)
        {
            // A null object leaves the result as an empty string, so getParameterBytes then
            // returns an empty array.
            paramStr = this.params instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(this.params) : this.params.toString();
        }
        return paramStr;
    }

    @Override
    public void setCommonParams()
    {
        if (params == null)
        {
            // A null object is replaced so the user keys can be written.
            params = new JSONObject();
        }

        UserInfo userInfo = MyApplication.getInstance().getCurLoginUser();
        // 未登录状态下userInfo为null
        if (userInfo == null)
        {
            LogUtil.w(TAG, "setCommonParams->invalid current user null");
        }
        else
        {
            try
            {
                // put replaces an existing key, so repeated calls keep a single userId and
                // sessionId instead of duplicating them.
                if (!notSetSessionId)
                {
                    params.put("userId", userInfo.userID);
                    params.put("sessionId", userInfo.loginSessionID);
                }
            }
            catch (JSONException e)
            {
                // If the second put throws, userId may already be set while sessionId is not; the
                // error is only logged and the request carries on.
                LogUtil.i(TAG, "setCommonParams->json exception: %s", e.getMessage());
            }
        }
    }

    @Override
    public String toString()
    {
        // Unlike getParamsStr, a null object prints as null here rather than as an empty string.
        String paramStr = null;
        if (this.params != null)
        {
            paramStr = this.params instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(this.params) : this.params.toString();
        }
        return "UCJSONRequest{" + "url=" + url + "\n method=" + method + ", resendTimes = " + resendTimes
                + "\n params:" + paramStr + "}";
    }

    public boolean isNotSetSessionId()
    {
        return notSetSessionId;
    }

    public void setNotSetSessionId(boolean notSetSessionId)
    {
        this.notSetSessionId = notSetSessionId;
    }
}

/*
 * Holds a request whose parameters are an ordered list of name/value pairs, marked as form type
 * through paramType 0. The constructor fills in the URL, method and list. setCommonParams then
 * appends the current user's id and session, and clearSessionParam takes the session entry back
 * out. getParamsStr and toString render the list through ParameterUtil. The list is kept by
 * reference, so every method that changes it changes the caller's list in place.
 */
package com.sellelor.uc.rest;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;

public class UCFormRequest extends UCRequest
{
    /** 日志标签 */
    protected static final String TAG = "UCFormRequest";

    /** http请求参数 */
    protected List<NameValuePair> params;

    /**
     * @param httpUrl 接口url
     * @param params http参数列表
     * @param method http请求方法，如：GET, POST
     */
    public UCFormRequest(String httpUrl, List<NameValuePair> params, String method)
    {
        // The caller's list itself is stored, so it must accept add and iterator removal for
        // setCommonParams and clearSessionParam to work.
        this.params = params;
        this.url = httpUrl;
        this.method = method;
        this.paramType = 0;
    }

    public List<NameValuePair> getParams()
    {
        return params;
    }

    public void setParams(List<NameValuePair> params)
    {
        this.params = params;
    }

    @Override
    public boolean containsParam(String key)
    {
        if (this.params != null && key != null)
        {
            return ParameterUtil.contains(params, key);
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
            // Removing through the iterator lets entries be dropped mid-loop without a
            // ConcurrentModificationException; every pair named session_id goes, while user_id
            // stays.
            for (Iterator<NameValuePair> iterator = this.params.iterator(); iterator.hasNext(); )
            {
                NameValuePair pair = iterator.next();
                if ("session_id".equals(pair.getName()))
                {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String getParamsStr()
    {
        return ParameterUtil.format(params, "UTF-8");
    }

    @Override
    public String toString()
    {
        String paramsStr = ParameterUtil.getParamsStr(params);
        return "UCFormRequest{" + "url=" + url + "\n method=" + method + ", resendTimes = " + resendTimes
                + "\n params:" + paramsStr + "}";
    }

    @Override
    public void setCommonParams()
    {
        if (params == null)
        {
            // A null list is replaced with a new one so the two user pairs have somewhere to go.
            params = new ArrayList<NameValuePair>(2);
        }

        UserInfo userInfo = MyApplication.getInstance().getCurLoginUser();
        if (userInfo == null)
        {
            LogUtil.w(TAG, "setCommonParams->invalid current user null");
        }
        else
        {
            // Each call appends, so calling setCommonParams twice leaves two user_id and two
            // session_id pairs in the list.
            NameValuePair userIdNVP = new NameValuePair("user_id", String.valueOf(userInfo.userID));
            params.add(userIdNVP);
            NameValuePair loginSessionIdNVP = new NameValuePair("session_id",
                    String.valueOf(userInfo.loginSessionID));
            params.add(loginSessionIdNVP);
        }
    }
}

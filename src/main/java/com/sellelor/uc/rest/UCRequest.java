/*
 * Base type for a REST request: it keeps the URL, HTTP method, parameter type and a retry counter,
 * while subclasses own the parameters and supply setCommonParams, containsParam, clearSessionParam
 * and getParamsStr. getURL and getParameterBytes both build on getParamsStr. getURL appends that
 * string to the URL unless the method is POST, and getParameterBytes returns the same string as
 * bytes.
 */
package com.sellelor.uc.rest;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class UCRequest
{
    /** 日志标签 */
    protected static final String TAG = "UCRequest";

    /** get请求 */
    public static final String HTTP_METHOD_GET = "GET";

    /** post请求 */
    public static final String HTTP_METHOD_POST = "POST";

    /** http请求url */
    protected String url;

    /** http请求方法，如：GET、POST */
    protected String method;

    /** 参数类型 0：表单类型，1：json类型 */
    protected int paramType;

    /** 当前重试的请求次数 */
    protected int resendTimes;

    public abstract void setCommonParams();

    public abstract boolean containsParam(String key);

    /**
     * 清除资源内部持有的session参数
     */
    public abstract void clearSessionParam();

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public int getParamType()
    {
        return paramType;
    }

    public void setParamType(int paramType)
    {
        this.paramType = paramType;
    }

    public int getResendTimes()
    {
        return resendTimes;
    }

    /**
     * 增加重试次数
     */
    public void increatResendTimes()
    {
        this.resendTimes++;
    }

    @Override
    public String toString()
    {
        return "UCRequest [url=" + url + ", method=" + method + ", paramType=" + paramType + ", resendTimes="
                + resendTimes + "]";
    }

    /**
     * 获取请求参数的字节数据
     * 
     * @return byte[]
     */
    public byte[] getParameterBytes()
    {
        String paramStr = getParamsStr();
        // getBytes uses the platform default charset, and a null string gives an empty array
        // rather than null.
        return paramStr != null ? paramStr.getBytes() : new byte[0];
    }

    /**
     * 获取请求参数字串
     * 
     * @return String
     */
    public abstract String getParamsStr();

    /**
     * 是否为post方式
     * 
     * @return boolean
     */
    public boolean isPostMethod()
    {
        // The comparison ignores case, so post also counts; a null method is treated as not POST
        // and its parameters go into the URL.
        return HTTP_METHOD_POST.equalsIgnoreCase(this.method);
    }

    /**
     * 最多重试3次
     */
    public boolean canRetry()
    {
        // resendTimes starts at 0, so this holds for 0, 1 and 2; after three increatResendTimes
        // calls it is 3 and this returns false.
        return resendTimes < 3;
    }

    /**
     * 获取请求URL，非post请求时参数拼接在URL上
     * 
     * @return URL
     * @throws MalformedURLException URL格式错误
     */
    public URL getURL() throws MalformedURLException
    {
        URL url = null;

        url = new URL(isPostMethod() ? getUrl() : getUrl() + "?" + getParamsStr());

        return url;
    }

    /**
     * 是否为表单类型的参数值
     * 
     * @return boolean
     */
    public boolean isFormParamType()
    {
        // The form constructor sets 0 and the JSON one sets 1; setParamType can change the value
        // independently of which subclass holds the parameters.
        return paramType == 0;
    }

    /**
     * 是否为json类型的参数值
     * 
     * @return boolean
     */
    public boolean isJSONParamType()
    {
        return paramType == 1;
    }
}

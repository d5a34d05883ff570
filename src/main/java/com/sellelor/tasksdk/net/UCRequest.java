package com.sellelor.tasksdk.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/** uc请求，包括http协议公共参数 */
public abstract class UCRequest {
    /**
     * log tag
     */
    protected static final String TAG = "UCRequest";
    /**
     * http post method
     */
    public static final String HTTP_METHOD_POST = "POST";
    
    /**
     * http get method
     */
    public static final String HTTP_METHOD_GET = "GET";
    
    /**
     * 协议参数类型: 表单格式
     */
    public final static int REQUEST_PARAMTYPE_FORM = 0;
    
    /**
     * 协议参数类型: json格式
     */
    public final static int REQUEST_PARAMTYPE_JSON = 1;
    
    /**
     * 协议参数类型: xml格式
     */
    public final static int REQUEST_PARAMTYPE_XML = 2;
    
    /**
     * 请求URL
     */
    protected String url;
    
    /**
     * 请求http method
     */
    protected String method;
    
    /**
     * 请求类型
     */
    protected int paramType;
    
    /**
     * 重发计数器
     */
    protected int resendTimes;
    
    /**
     * May be null. The connection skips null or empty maps.
     */
    protected Map<String, String> headerList;
    
    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method the method to set
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return the paramType
     */
    public int getParamType() {
        return paramType;
    }

    /**
     * @param paramType the paramType to set
     */
    public void setParamType(int paramType) {
        this.paramType = paramType;
    }

    /**
     * @return the resendTimes
     */
    public int getResendTimes() {
        return resendTimes;
    }

    /**
     * 重发计数器自增加1
     */
    public void increatResendTimes() {
        resendTimes++;
    }

    @Override
    public String toString() {
        return "UCRequest [url=" + url + ", method=" + method + ", paramType=" + paramType +
            ", resendTimes=" + resendTimes + "]";
    }
    
    /**
     * Return the request parameters as a byte array, using the platform default charset.
     *
     * @return the request parameters, as a byte array
     */
    public byte[] getParameterBytes() {
        byte[] bytes;
        String paramStr = getParamsStr();
        if (paramStr != null) {
            // Uses the platform default charset, which is UTF-8 on Android. Content-Length is
            // taken from these bytes.
            bytes = paramStr.getBytes();
        } else {
            bytes = new byte[0];
        }
        return bytes;
    }
    
    /**
     * judge request is post method or not
     * 
     * @return true if the method is post, otherwise false
     */
    public boolean isPostMethod() {
        // Comparison ignores case. Any method other than POST is treated like GET, with params in
        // the URL and no body.
        return HTTP_METHOD_POST.equalsIgnoreCase(method);
    }
    
    /**
     * Can allow retry request, if retry times less than 3.
     * 
     * @return true if retry times less than 3, otherwise false.
     */
    public boolean canRetry() {
        // Counts 0, 1 and 2 allow a retry, so at most three resends. Nothing here resets the
        // counter.
        return resendTimes < 3;
    }

    /**
     * get URL
     * 
     * @return URL
     * @throws MalformedURLException if url is invalid
     */
    public URL getURL() throws MalformedURLException {
        URL connectUrl;
        if (isPostMethod()) {
            connectUrl = new URL(getUrl());
        } else {
            // The base must carry no query of its own. Params "a=1" give base + "?a=1", and an
            // empty params string leaves a trailing "?".
            connectUrl = new URL(getUrl() + "?" + getParamsStr());
        }
        return connectUrl;
    }
    
    /**
     * check paramType is form format
     * 
     * @return true, if is form format
     */
    public boolean isFormParamType() {
        // XML type is neither form nor JSON, so the connection sets no Content-Type for it.
        return (paramType == REQUEST_PARAMTYPE_FORM);
    }
    
    /**
     * check paramType is json format
     * 
     * @return true, if is json format
     */
    public boolean isJSONParamType() {
        return (paramType == REQUEST_PARAMTYPE_JSON);
    }
    
    /**
     * 将请求中的SessionID置空
     */
    public abstract void clearSessionParam();
    
    /**
     * 判断请求参数中是否包含指定名称的参数
     */
    public abstract boolean containsParam(String name);
    
    /**
     * 获取请求参数的字符串
     */
    public abstract String getParamsStr();
    
    /**
     * 设置UC通用协议请求参数
     */
    public abstract void setCommonParams();

    /**
     * @return the headerList
     */
    public Map<String, String> getHeaderList() {
        return headerList;
    }

    /**
     * @param headerList the headerList to set
     */
    public void setHeaderList(Map<String, String> headerList) {
        this.headerList = headerList;
    }
    
}

/*
 * Builds the parameter strings that requests send and log, and checks whether a parameter name is
 * present. format URL-encodes name-value pairs into an "a=1&b=2" string for bodies and query
 * strings. getParamsStr renders pairs or a JSON object for logging, and the list version drops
 * password-like names. All methods are static and keep no state.
 */
package com.sellelor.tasksdk.net;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/** 请求参数帮助类 */
@NBSInstrumented
public class ParameterUtil
{
    private static final String TAG = "ParameterUtil";
    
    /** Parameter separator */
    private static final String PARAMETER_SEPARATOR = "&";
    
    /** Name-value separator */
    private static final String NAME_VALUE_SEPARATOR = "=";
    
    /**
     * Private so the class is used only through its static methods.
     */
    private ParameterUtil()
    {
        
    }
    
    /**
     * Formats a set of parameters.
     * 
     * @param parameters the parameters to format
     * @param charset the Charset to use for encoding the parameters
     * @return the formatted parameters
     */
    public static String format(final Iterable<? extends NameValuePair> parameters, final String charset)
    {
        // Example with UTF-8: pairs (q, "a b") and (flag, null) give "q=a+b&flag".
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair parameter : parameters)
        {
            final String encodedName = encodeFormFields(parameter.getName(), charset);
            final String encodedValue = encodeFormFields(parameter.getValue(), charset);
            // The separator goes only before the second and later pairs, so the result never
            // starts or ends with '&'.
            if (result.length() > 0)
            {
                result.append(PARAMETER_SEPARATOR);
            }
            result.append(encodedName);
            // A pair with a null value is written as its name alone, with no '='.
            if (encodedValue != null)
            {
                result.append(NAME_VALUE_SEPARATOR);
                result.append(encodedValue);
            }
        }
        return result.toString();
    }
    
    private static String encodeFormFields(final String content, final String charset)
    {
        String value = null;
        try
        {
            // Null content stays null, which is how format recognises a missing value; a null
            // charset falls back to UTF-8.
            value = content == null ? null : URLEncoder.encode(content, charset == null ? "UTF-8" : charset);
        }
        catch (final UnsupportedEncodingException e)
        {
            // Reached only when the charset name is not supported; the one-argument encode uses
            // the platform default encoding.
            value = URLEncoder.encode(content);
        }
        return value;
    }
    
    /** 判断是否为涉及隐私的信息 */
    public static boolean isPrivateInfomation(String name)
    {
        // The match is a case-sensitive substring test: "login_pwd" and "newpassword" match,
        // "Password" does not.
        return name != null && (name.contains("password") || name.contains("pwd"));
    }
    
    /** 将参数列表转换为字符串（跳过涉及隐私的参数）, 以便打印记录日志 */
    public static String getParamsStr(List<NameValuePair> paramList)
    {
        String paramsStr;
        if (paramList == null)
        {
            // A null list logs as an empty string.
            paramsStr = "";
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            for (NameValuePair param : paramList)
            {
                // Names that look private are left out, so the logged string holds no password
                // fields.
                if (!isPrivateInfomation(param.getName()))
                {
                    builder.append(param.getName()).append("=").append(param.getValue());
                    // Values are written unencoded and every kept pair is followed by '&', so
                    // [(user,bob),(pwd,1)] gives "user=bob&".
                    builder.append('&');
                }
            }
            paramsStr = builder.toString();
        }
        return paramsStr;
    }
    
    /** 判断参数列表中是否包含指定名称的参数 */
    public static boolean contains(List<NameValuePair> paramList, String paramName)
    {
        boolean have = false;
        if (paramList != null)
        {
            for (NameValuePair param : paramList)
            {
                // Names are compared ignoring case, and the loop stops at the first match.
                if (paramName.equalsIgnoreCase(param.getName()))
                {
                    have = true;
                    break;
                }
            }
        }
        
        return have;
    }
    
    /** 判断参数列表中是否包含指定名称的参数 */
    public static boolean contains(JSONObject paramList, String paramName)
    {
        boolean have = false;
        if (paramList != null)
        {
            // JSONObject.has compares keys exactly, unlike the list version, which ignores case.
            have = paramList.has(paramName);
        }
        
        return have;
    }
    
    /** 将参数列表转换为字符串, 以便打印记录日志 */
    public static String getParamsStr(JSONObject paramList)
    {
        String paramsStr = "";
        // A null object logs as an empty string.
        if (paramList != null)
        {
            if (paramList instanceof JSONObject) {
                paramsStr = NBSJSONObjectInstrumentation.toString((JSONObject) paramList);
            } else {
                paramsStr = paramList.toString();
            }
        }
        
        return paramsStr;
    }
    
}
